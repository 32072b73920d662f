/*
 * Pairs a ticket string with a User through plain accessors; nothing here checks or links the two.
 */
package com.velvoto.estel.model;

public class UserTicket {

    private String ticket;
    private User user;

    public String getTicket() {
        return ticket;
    }

    public void setTicket(String ticket) {
        this.ticket = ticket;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }
}
