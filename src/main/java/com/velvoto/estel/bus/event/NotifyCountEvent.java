package com.velvoto.estel.bus.event;

/**
 * The notification list was read, so the unread badge is cleared.
 */
public class NotifyCountEvent {
}
