/*
 * Carries the banner's URI string as given; opening it is up to the subscriber.
 */
package com.velvoto.estel.bus.event;

/**
 * A banner was tapped: open its scheme URI.
 */
public class UriClickEvent {
    private final String url;

    public UriClickEvent(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
