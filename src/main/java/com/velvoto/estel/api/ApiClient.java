/*
 * Builds each request from a path relative to ApiUrls and its form params, then passes it to
 * HttpClient with the caller's callback. No state is kept between calls. Paged lists all go
 * through fetchList, which adds the cursor held by the PagingState unless the list is being
 * cleared.
 */
package com.velvoto.estel.api;

import android.text.TextUtils;

import com.velvoto.estel.adapter2.PagingState;
import com.velvoto.okhttpclient.BaseCallback;
import com.velvoto.okhttpclient.HttpClient;
import com.velvoto.okhttpclient.RequestParams;

import java.io.File;

/**
 * API calls whose paths and params are built here rather than by the screens.
 */
public class ApiClient {

    public static void getUnreadCount(BaseCallback callback) {
        HttpClient.get(ApiUrls.getUrl("v1/notification/unread_count"), callback);
    }

    /**
     * A null name or avatar path leaves that field unchanged.
     */
    public static void updateProfile(String name, String avatarPath, int gender, BaseCallback callback) {
        RequestParams params = new RequestParams();
        if (name != null) {
            params.put("name", name);
        }
        // Gender is sent on every call, unlike name and avatar, so each update also sets it.
        params.put("gender", gender);
        if (avatarPath != null) {
            // The avatar is put as a File object rather than a string, so the upload carries the
            // file that avatarPath names.
            params.put("avatar", new File(avatarPath));
        }
        HttpClient.post(ApiUrls.getUrl("v1/user/profile/update"), params, callback);
    }

    public static void fetchProfile(String userUuid, BaseCallback callback) {
        // The user uuid becomes a path segment. fetchPosts and fetchTopics extend this same path
        // with /posts and /topics.
        HttpClient.get(ApiUrls.getUrl("v1/profile/" + userUuid), callback);
    }

    public static void fetchPosts(String userUuid, PagingState state, BaseCallback callback) {
        // These always call fetchList with clear false, so the next page follows the state's
        // cursor when it has one.
        fetchList("v1/profile/" + userUuid + "/posts", state, false, callback);
    }

    public static void fetchTopics(String userUuid, PagingState state, BaseCallback callback) {
        fetchList("v1/profile/" + userUuid + "/topics", state, false, callback);
    }

    /**
     * A paged GET: the cursor of the last page is sent unless the list is being cleared.
     */
    public static void fetchList(String path, PagingState state, boolean clear, BaseCallback callback) {
        RequestParams params = new RequestParams();
        // With cursor "abc" and clear false, cursor=abc is sent. With clear true, or a null or
        // empty cursor, no cursor param is sent. Because clear short-circuits the test, state is
        // not read at all when clear is true.
        if (!clear && !TextUtils.isEmpty(state.getCursorId())) {
            params.put("cursor", state.getCursorId());
        }
        HttpClient.get(ApiUrls.getUrl(path), params, callback);
    }

    /**
     * type: 0 user, 1 post, 2 comment, 3 topic; reason: 1-based index into the report menu.
     */
    public static void report(int type, String uuid, int reason, BaseCallback callback) {
        RequestParams params = new RequestParams();
        params.put("type", type);
        params.put("uuid", uuid);
        params.put("reason", reason);
        HttpClient.post(ApiUrls.getUrl("v1/report"), params, callback);
    }

    public static void deleteComment(String postUuid, String commentUuid, BaseCallback callback) {
        // Both uuids are formatted into the path, and the request is a POST with no params.
        HttpClient.post(ApiUrls.getUrl(String.format("v1/post/%s/comment/%s/del", postUuid, commentUuid)), callback);
    }

    public static void postComment(String postUuid, String replyCommentUuid, String text, BaseCallback callback) {
        RequestParams params = new RequestParams();
        params.put("text", text);
        // A null reply uuid leaves the param out, so the comment does not answer another comment.
        if (replyCommentUuid != null) {
            params.put("reply_comment_uuid", replyCommentUuid);
        }
        HttpClient.post(ApiUrls.getUrl(String.format("v1/post/%s/comment/add", postUuid)), params, callback);
    }

    public static void requestCaptcha(String path, String mobile, BaseCallback callback) {
        // The caller chooses the path, so this one method serves every captcha endpoint; only the
        // mobile number is sent.
        RequestParams params = new RequestParams();
        params.put("mobile", mobile);
        HttpClient.post(ApiUrls.getUrl(path), params, callback);
    }
}
