package com.velvoto.estel.bus.event;

/**
 * An action needs a logged-in user.
 */
public class LoginRequestEvent {
}
