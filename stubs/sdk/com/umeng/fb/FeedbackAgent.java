// Stand-in for Umeng feedback's FeedbackAgent (not served by any registry): the default conversation
// and the user info live in the app's preferences; there is no feedback server to upload them to.
package com.umeng.fb;

import android.content.Context;
import android.content.SharedPreferences;

import com.umeng.fb.model.Conversation;
import com.umeng.fb.model.UserInfo;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class FeedbackAgent {
    private final SharedPreferences prefs;
    private Conversation conversation;

    public FeedbackAgent(Context context) {
        prefs = context.getSharedPreferences("umeng_feedback", Context.MODE_PRIVATE);
    }

    /**
     * Empty here, as there is no feedback push; the SDK's call turns feedback push notifications
     * off.
     */
    public void closeFeedbackPush() {
    }

    public void closeAudioFeedback() {
    }

    public Conversation getDefaultConversation() {
        if (conversation == null) {
            conversation = new Conversation(prefs);
        }
        return conversation;
    }

    /** Null until user info has been set. */
    public UserInfo getUserInfo() {
        String saved = prefs.getString("user_info", null);
        if (saved == null) {
            return null;
        }
        Map<String, String> contact = new HashMap<String, String>();
        try {
            JSONObject json = new JSONObject(saved);
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                contact.put(key, json.getString(key));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        UserInfo userInfo = new UserInfo();
        userInfo.setContact(contact);
        return userInfo;
    }

    public void setUserInfo(UserInfo userInfo) {
        Map<String, String> contact = userInfo.getContact();
        JSONObject json = new JSONObject(contact == null ? new HashMap<String, String>() : contact);
        prefs.edit().putString("user_info", json.toString()).apply();
    }

    /** Nothing to upload to: the user info is already kept by setUserInfo. */
    public boolean updateUserInfo() {
        return true;
    }
}
