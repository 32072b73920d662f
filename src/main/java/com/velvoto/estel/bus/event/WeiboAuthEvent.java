package com.velvoto.estel.bus.event;

/**
 * Weibo sign-in tapped.
 */
public class WeiboAuthEvent {
}
