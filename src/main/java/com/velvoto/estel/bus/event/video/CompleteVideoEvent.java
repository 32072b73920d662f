package com.velvoto.estel.bus.event.video;

/**
 * Complete tapped on a record screen.
 */
public class CompleteVideoEvent {
}
