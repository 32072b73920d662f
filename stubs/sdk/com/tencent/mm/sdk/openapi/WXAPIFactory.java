// Stand-in for the WeChat SDK's WXAPIFactory (not served by any registry): plays an installed WeChat
// whose user agrees to every request. As WeChat does, it answers by starting the app's
// <package>.wxapi.WXEntryActivity, whose handleIntent hands the answer on: a sign-in gets an auth
// code made from the app id, scope and state; a share succeeds and is kept in sentRequests.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class WXAPIFactory {
    public static final List<BaseReq> sentRequests = new ArrayList<BaseReq>();

    public static IWXAPI createWXAPI(final Context context, final String appId) {
        return new IWXAPI() {
            // Always true, unlike the SDK, which reports whether WeChat is actually installed on
            // the device.
            @Override
            public boolean isWXAppInstalled() {
                return true;
            }

            // The id is ignored and nothing is registered with WeChat, whereas the SDK's
            // registerApp registers the app id.
            @Override
            public boolean registerApp(String id) {
                return true;
            }

            // Every request is recorded and answered, and true is returned, while the SDK's
            // sendReq returns false for a request that fails its checkArgs.
            @Override
            public boolean sendReq(BaseReq req) {
                sentRequests.add(req);
                String pkg = context.getPackageName();
                Intent intent = new Intent().setClassName(pkg, pkg + ".wxapi.WXEntryActivity")
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .putExtra("wxapi_command_type", req.getType())
                        .putExtra("wxapi_transaction", req.transaction);
                if (req instanceof SendAuth.Req) {
                    SendAuth.Req auth = (SendAuth.Req) req;
                    String seed = appId + ":" + auth.scope + ":" + auth.state;
                    intent.putExtra("wxapi_auth_code", appId + "." + UUID.nameUUIDFromBytes(seed.getBytes()));
                }
                context.startActivity(intent);
                return true;
            }

            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                BaseResp resp;
                switch (intent.getIntExtra("wxapi_command_type", 0)) {
                    case 1:
                        SendAuth.Resp auth = new SendAuth.Resp();
                        auth.code = intent.getStringExtra("wxapi_auth_code");
                        resp = auth;
                        break;
                    case 2:
                        resp = new SendMessageToWX.Resp();
                        break;
                    default:
                        return false;
                }
                resp.errCode = 0;
                resp.transaction = intent.getStringExtra("wxapi_transaction");
                handler.onResp(resp);
                return true;
            }
        };
    }
}
