// Stand-in for Xiaomi push's MiPushClient (not served by any registry): there is no push service
// here; registering answers the app's receiver with a reg id made from the app id and package, and
// no notification is ever shown.
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.Intent;

import java.util.Collections;

public class MiPushClient {
    /**
     * appKey is ignored here; the SDK sends it with the registration to Xiaomi's push service.
     */
    public static void registerPush(Context context, String appId, String appKey) {
        MiPushCommandMessage message = new MiPushCommandMessage();
        message.command = "register";
        message.resultCode = 0;
        message.commandArguments = Collections.singletonList(appId + "-" + context.getPackageName());
        Intent intent = new Intent(PushMessageReceiver.ACTION).setPackage(context.getPackageName());
        intent.putExtra(PushMessageReceiver.EXTRA_COMMAND, message);
        context.sendBroadcast(intent);
    }

    public static void clearNotification(Context context) {
    }
}
