package com.velvoto.estel.bus.event.video;

/**
 * Delete clip tapped on a record screen.
 */
public class DeleteVideoClipEvent {
}
