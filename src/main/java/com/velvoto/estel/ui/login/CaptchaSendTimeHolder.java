/*
 * Stores and returns, as a long, the time a captcha was last sent.
 */
package com.velvoto.estel.ui.login;

public interface CaptchaSendTimeHolder {
    long getCaptchaSendTime();

    void setCaptchaSendTime(long time);
}
