package com.velvoto.estel.bus.event;

/**
 * Report tapped in the post page menu.
 */
public class ReportEvent {
}
