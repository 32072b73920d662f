/*
 * A pass-through activity that receives IWXAPI callbacks and relays them inside the app as local
 * broadcasts, then closes itself. Each intent, whether from creation or onNewIntent, goes to
 * handleIntent, which calls back into onResp. A successful auth response broadcasts its code. A
 * share response tagged with the share-scheme marker broadcasts whether it succeeded.
 */
package com.velvoto.estel.wxapi;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import com.velvoto.estel.App;
import com.velvoto.estel.R;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WXEntryActivity extends AppCompatActivity implements IWXAPIEventHandler {

    /**
     * Used both to create the API object and to register the app before any intent is handled.
     */
    private static final String WEIXIN_APP_ID = "YOUR_WECHAT_APP_ID";

    private IWXAPI wxApi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The same no_alpha transition is applied on entry here and on exit in finish.
        overridePendingTransition(R.anim.no_alpha, R.anim.no_alpha);
        wxApi = WXAPIFactory.createWXAPI(this, WEIXIN_APP_ID);
        wxApi.registerApp(WEIXIN_APP_ID);
        wxApi.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the newest delivery before it is handled.
        setIntent(intent);
        wxApi.handleIntent(intent, this);
    }

    /**
     * Requests are ignored; only responses lead to a broadcast.
     */
    @Override
    public void onReq(BaseReq baseReq) {
    }

    @Override
    public void onResp(BaseResp baseResp) {
        switch (baseResp.getType()) {
            case 1: { // auth
                // An errCode of 0 counts as success; any other code sends nothing for auth.
                if (baseResp.errCode == 0) {
                    // the auth code
                    String code = ((SendAuth.Resp) baseResp).code;
                    Intent intent = new Intent("WXEntryActivity.INTENT_ACTION_WEIXIN_AUTH");
                    intent.putExtra("bundle_user_code", code);
                    LocalBroadcastManager.getInstance(App.getContext()).sendBroadcast(intent);
                }
                break;
            }
            case 2: { // share
                boolean isShareScheme = false;
                String transaction = baseResp.transaction;
                // The marker may sit anywhere in the transaction string, since lastIndexOf at or
                // above 0 acts as a contains test. A null or empty transaction is never treated as
                // share-scheme.
                if (!TextUtils.isEmpty(transaction) && transaction.lastIndexOf("share_scheme_transaction_flag") >= 0) {
                    isShareScheme = true;
                }
                if (isShareScheme) {
                    Intent intent = new Intent("ShareSchemeActivity.INTENT_ACTION_SHARE_SCHEME");
                    // Unlike auth, a share-scheme broadcast is sent on failure too, with the flag
                    // false.
                    intent.putExtra("share_scheme_success",
                            baseResp.errCode == 0);
                    LocalBroadcastManager.getInstance(App.getContext()).sendBroadcast(intent);
                }
                break;
            }
        }
        // Reached for every response type, including types neither case handles, so the activity
        // closes after any response.
        finish();
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.no_alpha, R.anim.no_alpha);
    }
}
