package com.velvoto.estel.helper;

import android.os.Message;

/**
 * Handler 消息回调
 */
public interface MessageCallback {
    /**
     * 处理消息
     */
    void handleMessage(Message msg);
}
