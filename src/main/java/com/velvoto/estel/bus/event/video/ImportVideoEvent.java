package com.velvoto.estel.bus.event.video;

/**
 * Import tapped on a record screen.
 */
public class ImportVideoEvent {
}
