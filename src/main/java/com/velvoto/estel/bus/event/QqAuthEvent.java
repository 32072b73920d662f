package com.velvoto.estel.bus.event;

/**
 * QQ sign-in tapped.
 */
public class QqAuthEvent {
}
