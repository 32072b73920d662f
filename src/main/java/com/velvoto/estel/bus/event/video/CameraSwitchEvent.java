package com.velvoto.estel.bus.event.video;

/**
 * Switch camera tapped on a record screen.
 */
public class CameraSwitchEvent {
}
