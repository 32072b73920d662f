package com.velvoto.estel.bus.event;

/**
 * A login (mobile or third-party) has finished.
 */
public class LoginEvent {
}
