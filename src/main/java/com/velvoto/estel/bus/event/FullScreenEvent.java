package com.velvoto.estel.bus.event;

/**
 * Full screen tapped on the post video.
 */
public class FullScreenEvent {
}
