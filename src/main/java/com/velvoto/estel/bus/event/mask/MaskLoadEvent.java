package com.velvoto.estel.bus.event.mask;

/**
 * The masks are unpacked and can be listed.
 */
public class MaskLoadEvent {
}
