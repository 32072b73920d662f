package com.velvoto.estel.bus.event;

/**
 * WeChat sign-in tapped.
 */
public class WeixinAuthEvent {
}
