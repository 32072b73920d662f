package com.velvoto.estel.bus.event;

/**
 * Delete tapped in the post page menu.
 */
public class DeleteEvent {
}
