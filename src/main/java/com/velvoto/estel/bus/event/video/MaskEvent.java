package com.velvoto.estel.bus.event.video;

/**
 * Mask button tapped on a record screen.
 */
public class MaskEvent {
}
