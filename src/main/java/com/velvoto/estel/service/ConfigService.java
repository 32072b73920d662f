/*
 * Runs two background requests on the IntentService worker thread: fetching the app's constant
 * config and registering a push registration id. Callers start it through startAction or
 * startActionWithExtras, which build an explicit intent carrying one of two action strings.
 * onHandleIntent picks the request by action and passes a callback that holds this service.
 */
package com.velvoto.estel.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.velvoto.estel.App;
import com.velvoto.estel.api.ApiUrls;
import com.velvoto.okhttpclient.HttpClient;
import com.velvoto.okhttpclient.RequestParams;

/***
 * 在后台请求常量配置接口和推送注册接口
 */
public class ConfigService extends IntentService {
    private static final String ACTION_FETCH_CONSTANT = "ConfigService.ACTION_FETCH_CONSTANT";
    private static final String ACTION_REGISTER_REG_ID = "ConfigService.ACTION_REGISTER_REG_ID";

    /**
     * Extras key under which the registration id must be passed.
     */
    private static final String BUNDLE_REG_ID = "bundle_reg_id";

    public ConfigService() {
        super("ConfigService");
    }

    public static void startAction(String action) {
        startActionWithExtras(action, null);
    }

    public static void startActionWithExtras(String action, Bundle extras) {
        // Uses the application context, so no activity is needed to start the service.
        Intent intent = new Intent(App.getContext(), ConfigService.class);
        intent.setAction(action);
        if (extras != null) {
            intent.putExtras(extras);
        }
        App.getContext().startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored.
        if (intent == null) {
            return;
        }
        // The action must be non-null, since a switch on a null String throws
        // NullPointerException.
        switch (intent.getAction()) {
            case ACTION_FETCH_CONSTANT:
                HttpClient.request(ApiUrls.getUrl("v1/constant/android"), new FetchConstantCallback(this));
                break;
            case ACTION_REGISTER_REG_ID:
                Bundle extras = intent.getExtras();
                String regId = extras != null ? extras.getString(BUNDLE_REG_ID) : null;
                // A missing or empty id sends nothing.
                if (!TextUtils.isEmpty(regId)) {
                    RequestParams params = new RequestParams();
                    params.put("reg_id", regId);
                    HttpClient.request(ApiUrls.getUrl("v1/push/xiaomi/register"), params, new RegisterRegIdCallback(this));
                }
                break;
            default:
                break;
        }
    }
}
