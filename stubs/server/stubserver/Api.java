// Stands in for the "v1/..." calls of the app's API server (host service.example): each call reads
// its params, checks the session, changes the Store and returns the reply's "data" object. A refused
// call throws Refused with its code (1 = not logged in, 2 = refused, 404 = missing) and message.
package stubserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import static stubserver.Store.obj;
import static stubserver.Store.page;

final class Api {
    static final class Refused extends RuntimeException {
        final int code;

        Refused(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    private final ApiServer server;
    private final Store s;
    private final SecureRandom random = new SecureRandom();

    Api(ApiServer server, Store store) {
        this.server = server;
        this.s = store;
    }

    /** path is the part after "v1/". */
    JSONObject call(String path, ApiServer.Req r) {
        String me = r.token == null ? null : s.sessions.get(r.token);
        String cursor = isEmpty(r.param("cursor")) ? null : r.param("cursor").trim();
        switch (path) {
            case "user/new/captcha":
                return captcha(r, "new:");
            case "user/cpw/captcha":
                return captcha(r, "cpw:");
            case "user/new": {
                String mobile = required(r, "mobile"), password = required(r, "password");
                if (s.userByMobile(mobile) != null) {
                    throw new Refused(2, "This mobile number is already registered");
                }
                checkCaptcha(r, "new:", mobile);
                String name = "User " + mobile.substring(Math.max(0, mobile.length() - 4));
                return ticket(r, s.addUser(Store.newUuid(), name, mobile, password, 0));
            }
            case "user/login": {
                Store.User u = s.userByMobile(required(r, "mobile"));
                if (u == null || !u.password.equals(required(r, "password"))) {
                    throw new Refused(2, "Wrong mobile number or password");
                }
                return ticket(r, u);
            }
            case "user/cpw": {
                String mobile = required(r, "mobile"), password = required(r, "password");
                Store.User u = s.userByMobile(mobile);
                if (u == null) {
                    throw new Refused(2, "No account uses this mobile number");
                }
                checkCaptcha(r, "cpw:", mobile);
                u.password = password;
                return obj();
            }
            case "user/login/weixin":
                return social(r, "weixin", required(r, "code"), "WeChat user");
            case "user/login/weibo":
                required(r, "access_token");
                return social(r, "weibo", required(r, "uid"), "Weibo user");
            case "user/login/qq":
                required(r, "access_token");
                return social(r, "qq", required(r, "openid"), "QQ user");
            case "user/logout":
                s.sessions.remove(r.token);
                r.setCookie = "token=; Path=/; Max-Age=0";
                return obj();
            case "user/profile/update":
                return updateProfile(r, s.users.get(need(me)));
            case "user/notification_setting": {
                Store.User u = s.users.get(need(me));
                for (String key : Store.SETTING_KEYS) {
                    if (r.param(key) != null) {
                        u.settings.put(key, r.param(key).equals("1") || r.param(key).equals("true"));
                    }
                }
                return new JSONObject(new LinkedHashMap<>(u.settings));
            }
            case "user/follow":
            case "user/unfollow": {
                need(me);
                Store.User to = s.users.get(required(r, "to_user_uuid"));
                if (to == null || to.uuid.equals(me)) {
                    throw new Refused(2, to == null ? "No such user" : "You cannot follow yourself");
                }
                s.follow(me, to.uuid, path.equals("user/follow"));
                return obj("user", s.userJson(to, me));
            }
            case "user/recommend":
                return recommendUsers(me, cursor);
            case "notification/unread_count": {
                int count = 0;
                for (Store.Note n : s.notesFor(need(me))) {
                    count += n.read ? 0 : 1;
                }
                return obj("count", count);
            }
            case "notification/list":
                return notifications(need(me), cursor);
            case "constant/android":
                return obj("least_version_code", server.leastVersionCode, "latest_version_code", server.latestVersionCode,
                        "update_url", server.baseUrl() + ApiServer.UPDATE_PATH, "update_content", "A newer version is ready.",
                        "image_url_pattern", List.of(server.baseUrl() + "img/{uuid}@{width}w.{format}"),
                        "invite_register", false);
            case "guide/new_post_guide": {
                JSONArray topics = new JSONArray();
                for (Store.Topic t : s.hotTopics().subList(0, Math.min(5, s.topics.size()))) {
                    topics.add(s.topicJson(t, me));
                }
                return obj("topics", topics);
            }
            case "push/xiaomi/register":
                // Sent around login, maybe before the new cookie is set, so it never answers "not logged in".
                if (me != null) {
                    s.users.get(me).regId = r.param("reg_id");
                }
                return obj();
            case "topic/hot": {
                // The new-post guide is offered once, on a first page, to a logged-in user with no posts yet.
                boolean guide = me != null && cursor == null && s.postsWhere(p -> p.authorUuid.equals(me)).isEmpty()
                        && s.guideShown.add(me);
                return topicFeed(s.hotTopics(), me, cursor).fluentPut("show_new_post_guide", guide);
            }
            case "topic/latest":
                return topicFeed(Store.newestFirst(s.topics.values(), t -> true), me, cursor);
            case "topic/add": {
                need(me);
                String title = r.param("title"), blue = r.param("text_1"), red = r.param("text_2");
                if (isEmpty(title) || isEmpty(blue) || isEmpty(red)) {
                    throw new Refused(2, "A topic needs a title and both sides");
                }
                Store.Topic t = s.addTopic(Store.newUuid(), me, title.trim(), blue.trim(), red.trim(), r.param("description"));
                return obj("topic", s.topicJson(t, me));
            }
            case "discovery/post":
                return discovery(me, cursor);
            case "report":
                return report(r, need(me));
            case "upload/config":
                return uploadConfig(r, need(me));
            case "post/add":
                return addPost(r, need(me));
            default:
                break;
        }
        String[] seg = path.split("/");
        if (seg.length == 2 && seg[0].equals("topic")) {
            return topicPage(seg[1], me, cursor);
        }
        if (seg.length >= 2 && seg[0].equals("post")) {
            return post(seg, r, me, cursor);
        }
        if (seg.length >= 2 && seg[0].equals("profile")) {
            return profile(seg, me, cursor);
        }
        throw new Refused(404, "No such call: v1/" + path);
    }

    // ---- accounts ----

    private static boolean isEmpty(String value) {
        return value == null || value.trim().isEmpty();
    }

    private static String required(ApiServer.Req r, String key) {
        String value = r.param(key);
        if (isEmpty(value)) {
            throw new Refused(2, key + " is required");
        }
        return value.trim();
    }

    private static String need(String me) {
        if (me == null) {
            throw new Refused(1, "Please log in");
        }
        return me;
    }

    private JSONObject captcha(ApiServer.Req r, String purpose) {
        String mobile = required(r, "mobile");
        boolean known = s.userByMobile(mobile) != null;
        if (purpose.equals("new:") == known) {
            throw new Refused(2, known ? "This mobile number is already registered" : "No account uses this mobile number");
        }
        String captcha = String.format("%04d", random.nextInt(10000));
        s.captchas.put(purpose + mobile, captcha);
        return obj("captcha", captcha);
    }

    private void checkCaptcha(ApiServer.Req r, String purpose, String mobile) {
        if (!required(r, "captcha").equals(s.captchas.get(purpose + mobile))) {
            throw new Refused(2, "Wrong captcha");
        }
        s.captchas.remove(purpose + mobile);
    }

    private JSONObject ticket(ApiServer.Req r, Store.User u) {
        String ticket = Store.newUuid();
        s.sessions.put(ticket, u.uuid);
        r.setCookie = "token=" + ticket + "; Path=/; Max-Age=31536000";
        return obj("ticket", ticket, "user", s.userJson(u, u.uuid));
    }

    /** The same code / uid / openid always logs in the same user. */
    private JSONObject social(ApiServer.Req r, String kind, String id, String namePrefix) {
        String uuid = s.socialUsers.get(kind + ":" + id);
        if (uuid == null) {
            uuid = Store.newUuid();
            s.addUser(uuid, namePrefix + " " + uuid.substring(0, 4), null, null, 0);
            s.socialUsers.put(kind + ":" + id, uuid);
        }
        return ticket(r, s.users.get(uuid));
    }

    private JSONObject updateProfile(ApiServer.Req r, Store.User u) {
        if (!isEmpty(r.param("name"))) {
            u.name = r.param("name").trim();
        }
        if (r.param("gender") != null) {
            int gender = parseInt(r.param("gender"), -1);
            if (gender < 0 || gender > 2) {
                throw new Refused(2, "gender must be 1 (male), 2 (female) or 0 (unset)");
            }
            u.gender = gender;
        }
        byte[] avatar = r.files.get("avatar");
        if (avatar != null && avatar.length > 0) {
            u.avatarUuid = Store.newUuid();
            s.images.put(u.avatarUuid, avatar);
        }
        return obj("user", s.userJson(u, u.uuid));
    }

    private static int parseInt(String value, int fallback) {
        try {
            return Integer.parseInt(value.trim());
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    // ---- feeds ----

    private JSONObject topicFeed(List<Store.Topic> all, String me, String cursor) {
        JSONObject data = obj();
        Store.Refs refs = s.new Refs(me);
        for (Store.Topic t : page(all, cursor, data, "topic_uuids", t -> t.uuid)) {
            refs.topic(t, true);
        }
        return refs.into(data);
    }

    private JSONObject recommendUsers(String me, String cursor) {
        List<Store.User> all = Store.newestFirst(s.users.values(), u -> !u.uuid.equals(me));
        all.sort((a, b) -> s.likedCount(b.uuid) - s.likedCount(a.uuid));
        JSONObject data = obj(), liked = obj(), pked = obj();
        Store.Refs refs = s.new Refs(me);
        for (Store.User u : page(all, cursor, data, "recommend_user_uuids", u -> u.uuid)) {
            refs.user(u.uuid);
            liked.put(u.uuid, s.likedCount(u.uuid));
            pked.put(u.uuid, s.pkedCountOfUser(u.uuid));
        }
        return refs.into(data).fluentPut("liked_counts", liked).fluentPut("pked_counts", pked);
    }

    /** Banners (to the hottest topic, post and user) and then the hottest posts, as "op:" and "post:" items. */
    private JSONObject discovery(String me, String cursor) {
        List<JSONObject> banners = new ArrayList<>();
        List<Store.Topic> hotTopics = s.hotTopics();
        List<Store.Post> hotPosts = s.hotPosts(p -> true);
        if (!hotTopics.isEmpty()) {
            banners.add(banner("topic", hotTopics.get(0).uuid));
        }
        if (!hotPosts.isEmpty()) {
            banners.add(banner("post", hotPosts.get(0).uuid));
        }
        List<Store.User> hotUsers = Store.newestFirst(s.users.values(), u -> !u.uuid.equals(me));
        hotUsers.sort((a, b) -> s.followersOf(b.uuid).size() - s.followersOf(a.uuid).size());
        if (!hotUsers.isEmpty()) {
            banners.add(banner("user", hotUsers.get(0).uuid));
        }
        List<String> items = new ArrayList<>();
        for (JSONObject b : banners) {
            items.add("op:" + b.getString("uuid"));
        }
        for (Store.Post p : hotPosts) {
            items.add("post:" + p.uuid);
        }
        JSONObject data = obj();
        JSONArray opItems = new JSONArray();
        JSONObject descriptions = obj();
        Store.Refs refs = s.new Refs(me);
        for (String item : page(items, cursor, data, "recommend_item_uuids", i -> i)) {
            String id = item.substring(item.indexOf(':') + 1);
            if (item.startsWith("op:")) {
                opItems.add(banners.stream().filter(b -> b.getString("uuid").equals(id)).findFirst().get());
            } else {
                Store.Post p = s.posts.get(id);
                refs.post(p);
                descriptions.put(id, s.topics.get(p.topicUuid).title);
            }
        }
        return refs.into(data).fluentPut("op_items", opItems).fluentPut("recommend_description", descriptions);
    }

    private JSONObject banner(String kind, String uuid) {
        String bannerUuid = "banner-" + kind + "-" + uuid;
        return obj("uuid", bannerUuid, "img_url", server.baseUrl() + "img/" + bannerUuid + "@720w.jpg",
                "img_width", 720, "img_height", 720, "uri", "estel://" + kind + "/" + uuid);
    }

    /** Reading the first page marks all of the user's notifications read. */
    private JSONObject notifications(String me, String cursor) {
        List<Store.Note> all = s.notesFor(me);
        JSONObject data = obj();
        JSONArray notifications = new JSONArray();
        Store.Refs refs = s.new Refs(me);
        for (Store.Note n : page(all, cursor, data, "notification_uuids", n -> n.uuid)) {
            notifications.add(s.noteJson(n));
            refs.user(n.fromUuid).post(n.postUuid == null ? null : s.posts.get(n.postUuid));
        }
        if (cursor == null) {
            all.forEach(n -> n.read = true);
        }
        return refs.into(data).fluentPut("notifications", notifications);
    }

    // ---- topics and posts ----

    private JSONObject topicPage(String uuid, String me, String cursor) {
        Store.Topic t = s.topics.get(uuid);
        if (t == null) {
            throw new Refused(404, "This topic does not exist");
        }
        JSONObject data = obj("topic", s.topicJson(t, me));
        Store.Refs refs = s.new Refs(me);
        for (Store.Post p : page(s.postsWhere(p -> p.topicUuid.equals(uuid)), cursor, data, "post_uuids", p -> p.uuid)) {
            refs.post(p);
        }
        return refs.into(data);
    }

    private JSONObject post(String[] seg, ApiServer.Req r, String me, String cursor) {
        Store.Post p = s.posts.get(seg[1]);
        if (p == null) {
            throw new Refused(404, "This post has been deleted");
        }
        String action = seg.length > 2 ? seg[2] : "";
        switch (seg.length + action) {
            case "2":
                return postDetail(p, me);
            case "3like":
            case "3unlike":
            case "3dislike":
            case "3undislike":
                s.evaluate(p, need(me), action.endsWith("like") && !action.endsWith("dislike"), !action.startsWith("un"));
                return obj("post", s.postJson(p, me));
            case "3del":
                if (!p.authorUuid.equals(need(me))) {
                    throw new Refused(2, "Only the author can delete this post");
                }
                s.deletePost(p);
                return obj();
            case "3comment": {
                Store.Refs refs = s.new Refs(me);
                return refs.into(comments(p, me, cursor, obj(), refs));
            }
            case "4comment":
                if (seg[3].equals("add")) {
                    return addComment(p, r, need(me));
                }
                break;
            case "5comment":
                if (seg[4].equals("del")) {
                    Store.Comment c = s.comments.get(seg[3]);
                    if (c == null || !c.postUuid.equals(p.uuid)) {
                        throw new Refused(404, "This comment has been deleted");
                    }
                    if (!s.commentJson(c, need(me)).getBooleanValue("editable")) {
                        throw new Refused(2, "You cannot delete this comment");
                    }
                    s.comments.remove(c.uuid);
                    return obj("post", s.postJson(p, me));
                }
                break;
            default:
                break;
        }
        throw new Refused(404, "No such call: v1/" + String.join("/", seg));
    }

    /** The post, its topic, the first comments, its PK sections and more posts from its topic. */
    private JSONObject postDetail(Store.Post p, String me) {
        JSONObject data = obj("post", s.postJson(p, me), "topic", s.topicJson(s.topics.get(p.topicUuid), me));
        Store.Refs refs = s.new Refs(me);
        refs.post(p);
        JSONArray sections = new JSONArray();
        List<String> shown = new ArrayList<>(List.of(p.uuid));
        if (p.pkPostUuid != null && s.posts.containsKey(p.pkPostUuid)) {
            sections.add(obj("title", "Answering", "post_uuids", List.of(p.pkPostUuid)));
            shown.add(p.pkPostUuid);
        }
        List<String> answers = new ArrayList<>();
        for (Store.Post o : s.postsWhere(o -> p.uuid.equals(o.pkPostUuid))) {
            if (answers.size() < Store.PAGE_SIZE) {
                answers.add(o.uuid);
            }
        }
        if (!answers.isEmpty()) {
            sections.add(obj("title", "Answered by", "post_uuids", answers));
            shown.addAll(answers);
        }
        List<String> relative = new ArrayList<>();
        for (Store.Post o : s.postsWhere(o -> o.topicUuid.equals(p.topicUuid) && !shown.contains(o.uuid))) {
            if (relative.size() < 6) {
                relative.add(o.uuid);
            }
        }
        for (String uuid : shown) {
            refs.post(s.posts.get(uuid));
        }
        for (String uuid : relative) {
            refs.post(s.posts.get(uuid));
        }
        data.put("multi_section_posts", sections);
        data.put("relative_post_uuids", obj("title", "More from this topic", "list", relative));
        return refs.into(comments(p, me, null, data, refs));
    }

    /** Puts comment_uuids and comments (newest first) into data, and their users into refs. */
    private JSONObject comments(Store.Post p, String me, String cursor, JSONObject data, Store.Refs refs) {
        JSONArray comments = new JSONArray();
        for (Store.Comment c : page(Store.newestFirst(s.comments.values(), c -> c.postUuid.equals(p.uuid)),
                cursor, data, "comment_uuids", c -> c.uuid)) {
            comments.add(s.commentJson(c, me));
            refs.user(c.authorUuid).user(c.replyUserUuid);
        }
        return data.fluentPut("comments", comments);
    }

    private JSONObject addComment(Store.Post p, ApiServer.Req r, String me) {
        String text = r.param("text");
        if (isEmpty(text)) {
            throw new Refused(2, "The comment is empty");
        }
        Store.Comment replyTo = null;
        if (!isEmpty(r.param("reply_comment_uuid"))) {
            replyTo = s.comments.get(r.param("reply_comment_uuid").trim());
            if (replyTo == null || !replyTo.postUuid.equals(p.uuid)) {
                throw new Refused(2, "The comment you reply to has been deleted");
            }
        }
        Store.Comment c = s.addComment(p, me, text.trim(), replyTo);
        return obj("user", s.userJson(s.users.get(me), me), "post", s.postJson(p, me), "comment", s.commentJson(c, me));
    }

    private JSONObject report(ApiServer.Req r, String me) {
        int type = parseInt(required(r, "type"), -1);
        String uuid = required(r, "uuid");
        boolean exists = type == 0 ? s.users.containsKey(uuid) : type == 1 ? s.posts.containsKey(uuid)
                : type == 2 ? s.comments.containsKey(uuid) : type == 3 && s.topics.containsKey(uuid);
        if (!exists) {
            throw new Refused(2, "Nothing to report");
        }
        s.reports.add(obj("from", me, "type", type, "uuid", uuid, "reason", parseInt(r.param("reason"), 0)));
        return obj();
    }

    // ---- publishing ----

    private JSONObject uploadConfig(ApiServer.Req r, String me) {
        String type = r.param("type");
        if (!"video".equals(type) && !"cover".equals(type)) {
            throw new Refused(2, "type must be video or cover");
        }
        String key = Store.newUuid() + (type.equals("video") ? ".mp4" : ".jpg");
        String token = Store.newUuid();
        s.uploadTokens.put(key, token);
        return obj("url", server.baseUrl() + "upload/" + key, "headers", obj(ApiServer.UPLOAD_TOKEN_HEADER, token),
                "post_fields", obj("key", key), "file_keyname", "file",
                "success_post_fields", obj(type + "_key", key));
    }

    private JSONObject addPost(ApiServer.Req r, String me) {
        Store.Topic t = s.topics.get(required(r, "topic_uuid"));
        int standpoint = parseInt(required(r, "standpoint"), 0);
        String pk = isEmpty(r.param("pk_post_uuid")) ? null : r.param("pk_post_uuid").trim();
        byte[] cover = s.files.get(required(r, "cover_key"));
        String videoKey = required(r, "video_key");
        if (t == null || (standpoint != 1 && standpoint != 2)) {
            throw new Refused(2, t == null ? "This topic does not exist" : "standpoint must be 1 (blue) or 2 (red)");
        }
        if (!s.allowsReply(t, me, standpoint)) {
            throw new Refused(2, "You already joined the other side of this topic");
        }
        if (pk != null && !s.posts.containsKey(pk)) {
            throw new Refused(2, "The post you answer has been deleted");
        }
        if (!s.files.containsKey(videoKey) || cover == null) {
            throw new Refused(2, "Upload the video and the cover first");
        }
        String coverUuid = Store.newUuid();
        s.images.put(coverUuid, cover);
        Store.Post p = s.addPost(Store.newUuid(), t.uuid, me, standpoint, pk, videoKey, coverUuid);
        return obj("post", s.postJson(p, me));
    }

    // ---- profiles ----

    private JSONObject profile(String[] seg, String me, String cursor) {
        Store.User u = s.users.get(seg[1]);
        if (u == null) {
            throw new Refused(404, "This user does not exist");
        }
        List<Store.Post> posts = s.postsWhere(p -> p.authorUuid.equals(u.uuid));
        List<Store.Topic> topics = Store.newestFirst(s.topics.values(), t -> u.uuid.equals(t.authorUuid));
        String part = seg.length == 3 ? seg[2] : seg.length == 2 ? "" : "?";
        JSONObject data = obj();
        Store.Refs refs = s.new Refs(me);
        switch (part) {
            case "":
                refs.user(u.uuid);
                data.fluentPut("liked_count", s.likedCount(u.uuid)).fluentPut("pk_count", s.pkedCountOfUser(u.uuid))
                        .fluentPut("follower_count", s.followersOf(u.uuid).size())
                        .fluentPut("following_count", s.followingsOf(u.uuid).size())
                        .fluentPut("post_count", posts.size()).fluentPut("topic_count", topics.size());
                page(posts, null, data, "post_uuids", p -> p.uuid).forEach(refs::post);
                page(topics, null, data, "topic_uuids", t -> t.uuid).forEach(t -> refs.topic(t, true));
                return refs.into(data);
            case "posts":
                page(posts, cursor, data, "post_uuids", p -> p.uuid).forEach(refs::post);
                return refs.into(data);
            case "topics":
                return topicFeed(topics, me, cursor);
            case "followings":
            case "followers":
                List<Store.User> list = part.equals("followers") ? s.followersOf(u.uuid) : s.followingsOf(u.uuid);
                page(list, cursor, data, "user_uuids", f -> f.uuid).forEach(f -> refs.user(f.uuid));
                return refs.into(data);
            default:
                throw new Refused(404, "No such call: v1/" + String.join("/", seg));
        }
    }
}
