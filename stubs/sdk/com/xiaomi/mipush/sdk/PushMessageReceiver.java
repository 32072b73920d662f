// Stand-in for Xiaomi push's PushMessageReceiver (not served by any registry): the app's receiver
// gets the SDK's broadcasts (action com.xiaomi.mipush.RECEIVE_MESSAGE) and hears them through
// these callbacks.
package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class PushMessageReceiver extends BroadcastReceiver {
    static final String ACTION = "com.xiaomi.mipush.RECEIVE_MESSAGE";
    static final String EXTRA_COMMAND = "key_command";
    static final String EXTRA_MESSAGE = "key_message";

    /**
     * Any message extra is handed to onNotificationMessageClicked, while the SDK delivers
     * pass-through and arrived messages to other callbacks.
     */
    @Override
    public final void onReceive(Context context, Intent intent) {
        MiPushCommandMessage command = (MiPushCommandMessage) intent.getSerializableExtra(EXTRA_COMMAND);
        if (command != null && "register".equals(command.command)) {
            onReceiveRegisterResult(context, command);
        }
        MiPushMessage message = (MiPushMessage) intent.getSerializableExtra(EXTRA_MESSAGE);
        if (message != null) {
            onNotificationMessageClicked(context, message);
        }
    }

    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
    }

    /** Called when the user taps a pushed notification. */
    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
    }
}
