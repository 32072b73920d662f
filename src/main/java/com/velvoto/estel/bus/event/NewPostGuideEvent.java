package com.velvoto.estel.bus.event;

/**
 * Asks the home screen to show the new-post topic guide.
 */
public class NewPostGuideEvent {
}
