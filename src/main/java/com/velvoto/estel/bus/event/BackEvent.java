package com.velvoto.estel.bus.event;

/**
 * Back or cancel tapped on the post page or a record screen.
 */
public class BackEvent {
}
