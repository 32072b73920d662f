/*
 * Handles push callbacks. A successful registration stores the first command argument as the push
 * client id and forwards it for registration. A clicked notification is parsed into a PushMessage,
 * wrapped with its context and posted to the app's PushHandler. PushHandler then runs on its
 * looper and opens the home screen on a tab, or a scheme URI, according to the message type.
 */
package com.velvoto.estel.receivers;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.velvoto.estel.App;
import com.velvoto.estel.instances.AccountManager;
import com.velvoto.estel.model.push.PushMessage;
import com.velvoto.estel.ui.SchemeActivity;
import com.velvoto.estel.ui.home.HomeActivity;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.util.List;

public class MiPushReceiver extends PushMessageReceiver {
    @Override
    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
        List<String> arguments = message.getCommandArguments();
        // The first argument, or null when the list is missing or empty.
        final String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);

        // Only result code 0 stores and registers the id; other codes are ignored.
        if (message.getResultCode() == 0L) {
            AccountManager.getInstance().setPushClientId(cmdArg1);
            AccountManager.getInstance().registerPushClientId();
        }
    }

    @Override
    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
        // pushMessage is null for empty or unparseable content, and PushHandler then does nothing.
        final PushMessage pushMessage = parsePushMessage(message.getContent());
        PushPayload payload = new PushPayload(context, pushMessage);

        Message msg = Message.obtain();
        msg.what = PUSH_EVENT;
        msg.obj = payload;

        App.getPushHandler().sendMessage(msg);
    }

    /**
     * what code that ties the posted payload to PushHandler.handleMessage.
     */
    public static final int PUSH_EVENT = 1001;

    /**
     * Reads only type and param.uri; a missing key leaves its field unset, e.g.
     * {"type":"action","param":{"uri":"x"}} gives type action with uri x, while {"type":"hot_new"}
     * gives no param.
     */
    private static PushMessage parsePushMessage(String content) {
        PushMessage pushMessage = null;
        if (!TextUtils.isEmpty(content)) {

            PushMessage message = null;
            try {
                final JSONObject json = JSON.parseObject(content);
                message = new PushMessage();
                // When the parser returns null, an empty PushMessage with no type or param is
                // still returned.
                if (json != null) {
                    if (json.containsKey("type")) {
                        message.type = json.getString("type");
                    }

                    if (json.containsKey("param")) {
                        final PushMessage.PushParam param = new PushMessage.PushParam();
                        final JSONObject paramJson = json.getJSONObject("param");
                        if (paramJson != null && paramJson.containsKey("uri")) {
                            param.uri = paramJson.getString("uri");
                        }
                        message.param = param;
                    }
                }
            } catch (Exception e) {
                // Any exception, such as invalid JSON, is printed and makes the result null.
                e.printStackTrace();
                message = null;
            }

            if (message != null) {
                pushMessage = message;
            }
        }
        return pushMessage;
    }

    /**
     * Carries the click's context and parsed message to PushHandler through Message.obj.
     */
    private static final class PushPayload {
        public PushMessage message;
        public Context context;

        public PushPayload(Context context, PushMessage message) {
            this.message = message;
            this.context = context;
        }
    }

    public static final class PushHandler extends Handler {
        public PushHandler() {
            // Binds to the looper of the thread that constructs it, which must have one; messages
            // are handled on that thread.
            super(Looper.myLooper());
        }

        @Override
        public final void handleMessage(Message msg) {
            if (msg.what == PUSH_EVENT) {
                PushPayload payload = (PushPayload) msg.obj;
                if (payload.message != null) {
                    final Context context = payload.context;
                    final PushMessage pushMessage = payload.message;

                    // Unknown types fall to the default and open tab 0, like hot_new;
                    // notification_new opens tab 1 only for a logged-in user and otherwise does
                    // nothing; action launches the param's uri through SchemeActivity.
                    switch (pushMessage.getType()) {
                        case "hot_new":
                            HomeActivity.startWithTab(context, 0);
                            break;
                        case "notification_new":
                            if(AccountManager.getInstance().isLoggedIn()) {
                                HomeActivity.startWithTab(context, 1);
                            }
                            break;
                        case "action":
                            SchemeActivity.launchSchemeWithHome(context, pushMessage.getParam().getUri());
                            break;
                        default:
                            HomeActivity.startWithTab(context, 0);
                            break;
                    }
                }
            }
        }
    }
}
