// Stands in for the data side of the app's API server (host service.example): users, sessions,
// captchas, topics, posts, comments, likes, follows, notifications and uploaded files, all kept in
// memory, plus the JSON shapes the app's model classes read.
package stubserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Holds users, sessions, captchas, topics, posts, comments, notifications, follows and uploads in
 * memory maps, and changes them through a few mutators: addComment, evaluate and follow record
 * notifications through notify, which skips self-actions and unknown senders. Queries build
 * newest-first lists by reversing insertion order, and the hot orders re-sort those lists with a
 * stable sort, so ties stay newest first. The JSON helpers render each object as seen by a viewer,
 * and Refs gathers every user, post and topic a reply mentions. seed replays the seed JSON through
 * the same mutators while now() steps the clock ten minutes per item from two days back; a
 * comment's reply index must point at an earlier comment.
 */
final class Store {
    static final int PAGE_SIZE = 10;
    static final String SEED_VIDEO_KEY = "seed.mp4";
    static final String[] SETTING_KEYS = {"pk", "comment", "newpost", "follow", "like"};

    static final class User {
        String uuid, name, avatarUuid, mobile, password, regId;
        int gender;
        final Map<String, Boolean> settings = new LinkedHashMap<>();
    }

    static final class Topic {
        String uuid, authorUuid, title, text1, text2, description;
        long createTime;
    }

    static final class Post {
        String uuid, topicUuid, authorUuid, videoKey, coverUuid, pkPostUuid;
        int standpoint, playCount;
        long createTime;
        final Set<String> likes = new LinkedHashSet<>();
        final Set<String> dislikes = new LinkedHashSet<>();
    }

    static final class Comment {
        String uuid, postUuid, authorUuid, replyUserUuid, text;
        long createTime;
    }

    static final class Note {
        String uuid, toUuid, fromUuid, postUuid, topicUuid, title, desc;
        int type;
        long createTime;
        boolean read;
    }

    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, String> sessions = new HashMap<>();      // ticket -> user uuid
    final Map<String, String> captchas = new HashMap<>();      // "new:<mobile>" / "cpw:<mobile>" -> captcha
    final Map<String, String> socialUsers = new HashMap<>();   // "weixin:<code>" etc. -> user uuid
    final Map<String, Topic> topics = new LinkedHashMap<>();
    final Map<String, Post> posts = new LinkedHashMap<>();
    final Map<String, Comment> comments = new LinkedHashMap<>();
    final List<Note> notes = new ArrayList<>();
    final Map<String, Set<String>> following = new HashMap<>(); // user -> users they follow
    final Map<String, byte[]> images = new HashMap<>();         // image uuid -> uploaded bytes
    final Map<String, byte[]> files = new HashMap<>();          // upload key -> uploaded bytes
    final Map<String, String> uploadTokens = new HashMap<>();   // upload key -> header token
    final List<JSONObject> reports = new ArrayList<>();
    final Set<String> guideShown = new HashSet<>();
    String baseUrl = "";
    private long clock;
    private boolean seeding;

    static String newUuid() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /** Milliseconds, strictly increasing, so newest-first orders are stable; seed items are spread over the past. */
    long now() {
        clock = Math.max(seeding ? clock + 600_000L : System.currentTimeMillis(), clock + 1);
        return clock;
    }

    // ---- changes ----

    User addUser(String uuid, String name, String mobile, String password, int gender) {
        User u = new User();
        u.uuid = uuid;
        u.name = name;
        u.mobile = mobile;
        u.password = password;
        u.gender = gender;
        u.avatarUuid = "avatar-" + uuid;
        for (String key : SETTING_KEYS) {
            u.settings.put(key, true);
        }
        users.put(uuid, u);
        return u;
    }

    User userByMobile(String mobile) {
        for (User u : users.values()) {
            if (mobile.equals(u.mobile)) {
                return u;
            }
        }
        return null;
    }

    Topic addTopic(String uuid, String authorUuid, String title, String text1, String text2, String description) {
        Topic t = new Topic();
        t.uuid = uuid;
        t.authorUuid = authorUuid;
        t.title = title;
        t.text1 = text1;
        t.text2 = text2;
        t.description = description;
        t.createTime = now();
        topics.put(uuid, t);
        return t;
    }

    Post addPost(String uuid, String topicUuid, String authorUuid, int standpoint, String pkPostUuid,
                 String videoKey, String coverUuid) {
        Post p = new Post();
        p.uuid = uuid;
        p.topicUuid = topicUuid;
        p.authorUuid = authorUuid;
        p.standpoint = standpoint;
        p.pkPostUuid = pkPostUuid;
        p.videoKey = videoKey;
        p.coverUuid = coverUuid;
        p.createTime = now();
        posts.put(uuid, p);
        return p;
    }

    void deletePost(Post p) {
        posts.remove(p.uuid);
        comments.values().removeIf(c -> c.postUuid.equals(p.uuid));
    }

    /** Comment on a post, or reply to one of its comments; tells the post's author (4) and the replied-to user (7). */
    Comment addComment(Post p, String authorUuid, String text, Comment replyTo) {
        Comment c = new Comment();
        c.uuid = newUuid();
        c.postUuid = p.uuid;
        c.authorUuid = authorUuid;
        c.text = text;
        c.replyUserUuid = replyTo == null ? null : replyTo.authorUuid;
        c.createTime = now();
        comments.put(c.uuid, c);
        if (c.replyUserUuid != null) {
            notify(7, authorUuid, c.replyUserUuid, p, text);
        }
        if (!p.authorUuid.equals(c.replyUserUuid)) {
            notify(4, authorUuid, p.authorUuid, p, text);
        }
        return c;
    }

    /** like/unlike (like = true) or dislike/undislike; liking drops a dislike and the other way round. */
    void evaluate(Post p, String userUuid, boolean like, boolean on) {
        Set<String> set = like ? p.likes : p.dislikes;
        if (!on) {
            set.remove(userUuid);
            return;
        }
        (like ? p.dislikes : p.likes).remove(userUuid);
        if (set.add(userUuid) && like) {
            Topic t = topics.get(p.topicUuid);
            notify(1, userUuid, p.authorUuid, p, t == null ? "" : t.title);
        }
    }

    void follow(String from, String to, boolean on) {
        Set<String> set = following.computeIfAbsent(from, k -> new LinkedHashSet<>());
        if (!on) {
            set.remove(to);
        } else if (set.add(to)) {
            notify(6, from, to, null, "");
        }
    }

    void notify(int type, String fromUuid, String toUuid, Post p, String desc) {
        User from = users.get(fromUuid);
        if (fromUuid.equals(toUuid) || from == null) {
            return;
        }
        Note n = new Note();
        n.uuid = newUuid();
        n.type = type;
        n.fromUuid = fromUuid;
        n.toUuid = toUuid;
        n.postUuid = p == null ? null : p.uuid;
        n.topicUuid = p == null ? null : p.topicUuid;
        String action = type == 1 ? "%s liked your post" : type == 4 ? "%s commented on your post"
                : type == 7 ? "%s replied to your comment" : "%s followed you";
        n.title = String.format(action, from.name);
        n.desc = desc;
        n.createTime = now();
        notes.add(n);
    }

    // ---- queries ----

    /** Notifications for a user whose post (if any) and sender still exist, newest first. */
    List<Note> notesFor(String userUuid) {
        List<Note> out = new ArrayList<>();
        for (int i = notes.size() - 1; i >= 0; i--) {
            Note n = notes.get(i);
            if (n.toUuid.equals(userUuid) && users.containsKey(n.fromUuid)
                    && (n.postUuid == null || posts.containsKey(n.postUuid))) {
                out.add(n);
            }
        }
        return out;
    }

    static <T> List<T> newestFirst(Collection<T> all, Predicate<T> keep) {
        List<T> out = new ArrayList<>();
        for (T item : all) {
            if (keep.test(item)) {
                out.add(0, item);
            }
        }
        return out;
    }

    List<Post> postsWhere(Predicate<Post> keep) {
        return newestFirst(posts.values(), keep);
    }

    int pkedCount(Post p) {
        return postsWhere(o -> p.uuid.equals(o.pkPostUuid)).size();
    }

    int likedCount(String userUuid) {
        int n = 0;
        for (Post p : posts.values()) {
            n += p.authorUuid.equals(userUuid) ? p.likes.size() : 0;
        }
        return n;
    }

    int pkedCountOfUser(String userUuid) {
        int n = 0;
        for (Post p : postsWhere(o -> o.authorUuid.equals(userUuid))) {
            n += pkedCount(p);
        }
        return n;
    }

    boolean follows(String from, String to) {
        return from != null && to != null && following.getOrDefault(from, Set.of()).contains(to);
    }

    List<User> followersOf(String userUuid) {
        return newestFirst(users.values(), u -> follows(u.uuid, userUuid));
    }

    List<User> followingsOf(String userUuid) {
        List<User> out = new ArrayList<>();
        for (String uuid : following.getOrDefault(userUuid, Set.of())) {
            out.add(0, users.get(uuid));
        }
        return out;
    }

    /** Hot topics: most posts and likes first, newer first on ties. */
    List<Topic> hotTopics() {
        List<Topic> list = newestFirst(topics.values(), t -> true);
        Map<String, Integer> heat = new HashMap<>();
        for (Post p : posts.values()) {
            heat.merge(p.topicUuid, 1 + p.likes.size(), Integer::sum);
        }
        list.sort((a, b) -> heat.getOrDefault(b.uuid, 0) - heat.getOrDefault(a.uuid, 0));
        return list;
    }

    /** Posts with the most likes first, newer first on ties. */
    List<Post> hotPosts(Predicate<Post> keep) {
        List<Post> list = postsWhere(keep);
        list.sort((a, b) -> b.likes.size() - a.likes.size());
        return list;
    }

    // ---- JSON ----

    static JSONObject obj(Object... keysAndValues) {
        JSONObject o = new JSONObject(true);
        for (int i = 0; i < keysAndValues.length; i += 2) {
            o.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return o;
    }

    /** One page of a list: puts key -> {list, cursor, hasmore} into data and returns the page's items. */
    static <T> List<T> page(List<T> all, String cursor, JSONObject data, String key, Function<T, String> id) {
        int from = 0;
        try {
            from = Math.max(0, Integer.parseInt(cursor));
        } catch (NumberFormatException e) {
            // first page
        }
        int to = Math.min(all.size(), from + PAGE_SIZE);
        List<T> items = from < to ? all.subList(from, to) : List.of();
        JSONArray list = new JSONArray();
        for (T item : items) {
            list.add(id.apply(item));
        }
        data.put(key, obj("list", list, "cursor", String.valueOf(Math.max(from, to)), "hasmore", to < all.size()));
        return items;
    }

    JSONObject userJson(User u, String viewer) {
        return obj("uuid", u.uuid, "name", u.name, "avatar_uuid", u.avatarUuid, "gender", u.gender,
                "is_following", follows(viewer, u.uuid), "is_follower", follows(u.uuid, viewer));
    }

    /** A viewer may post on a side of a topic unless they have a post on its opposed side. */
    boolean allowsReply(Topic t, String viewer, int standpoint) {
        return postsWhere(p -> p.topicUuid.equals(t.uuid) && p.authorUuid.equals(viewer) && p.standpoint == 3 - standpoint)
                .isEmpty();
    }

    JSONObject topicJson(Topic t, String viewer) {
        int blue = 0, all = 0;
        for (Post p : posts.values()) {
            if (p.topicUuid.equals(t.uuid)) {
                all++;
                blue += p.standpoint == 1 ? 1 : 0;
            }
        }
        return obj("uuid", t.uuid, "title", t.title, "text_1", t.text1, "text_2", t.text2,
                "description", t.description, "rate", all == 0 ? 0.5f : (float) blue / all, "post_count", all,
                "allow_reply_blue", allowsReply(t, viewer, 1), "allow_reply_red", allowsReply(t, viewer, 2));
    }

    JSONObject postJson(Post p, String viewer) {
        Post pk = p.pkPostUuid == null ? null : posts.get(p.pkPostUuid);
        int commentCount = 0;
        for (Comment c : comments.values()) {
            commentCount += c.postUuid.equals(p.uuid) ? 1 : 0;
        }
        return obj("uuid", p.uuid, "topic_uuid", p.topicUuid, "author_uuid", p.authorUuid,
                "video_url", baseUrl + "video/" + p.uuid, "cover_uuid", p.coverUuid, "create_time", p.createTime,
                "like_count", p.likes.size(), "dislike_count", p.dislikes.size(), "comment_count", commentCount,
                "evaluate_status", p.likes.contains(viewer) ? 1 : p.dislikes.contains(viewer) ? 2 : 0,
                "standpoint", p.standpoint, "pk_post_uuid", pk == null ? null : pk.uuid,
                "pk_user_uuid", pk == null ? null : pk.authorUuid, "play_count", p.playCount,
                "pked_count", pkedCount(p), "played", false, "editable", p.authorUuid.equals(viewer));
    }

    JSONObject commentJson(Comment c, String viewer) {
        Post p = posts.get(c.postUuid);
        boolean editable = c.authorUuid.equals(viewer) || (p != null && p.authorUuid.equals(viewer));
        return obj("uuid", c.uuid, "author_uuid", c.authorUuid, "reply_user_uuid", c.replyUserUuid,
                "create_time", c.createTime, "editable", editable, "text", c.text);
    }

    JSONObject noteJson(Note n) {
        return obj("uuid", n.uuid, "type", n.type, "post_uuid", n.postUuid, "topic_uuid", n.topicUuid,
                "from_user_uuid", n.fromUuid, "create_time", n.createTime, "title", n.title, "desc", n.desc);
    }

    /** Collects the users, posts and topics a reply names, so every uuid in it has its object. */
    final class Refs {
        final String viewer;
        final Map<String, JSONObject> userOut = new LinkedHashMap<>();
        final Map<String, JSONObject> postOut = new LinkedHashMap<>();
        final Map<String, JSONObject> topicOut = new LinkedHashMap<>();
        final JSONObject misc = new JSONObject(true);

        Refs(String viewer) {
            this.viewer = viewer;
        }

        Refs user(String uuid) {
            User u = uuid == null ? null : users.get(uuid);
            if (u != null && !userOut.containsKey(uuid)) {
                userOut.put(uuid, userJson(u, viewer));
            }
            return this;
        }

        Refs post(Post p) {
            if (p != null && !postOut.containsKey(p.uuid)) {
                postOut.put(p.uuid, postJson(p, viewer));
                user(p.authorUuid);
                Post pk = p.pkPostUuid == null ? null : posts.get(p.pkPostUuid);
                user(pk == null ? null : pk.authorUuid);
                topic(topics.get(p.topicUuid), false);
            }
            return this;
        }

        /** With misc, also the topic's top blue and red posts as topic_misc_info {blue, red}. */
        Refs topic(Topic t, boolean withMisc) {
            if (t == null) {
                return this;
            }
            topicOut.putIfAbsent(t.uuid, topicJson(t, viewer));
            if (withMisc && !misc.containsKey(t.uuid)) {
                JSONObject pair = new JSONObject(true);
                misc.put(t.uuid, pair);
                for (int side = 1; side <= 2; side++) {
                    int standpoint = side;
                    List<Post> best = hotPosts(p -> p.topicUuid.equals(t.uuid) && p.standpoint == standpoint);
                    if (!best.isEmpty()) {
                        pair.put(side == 1 ? "blue" : "red", best.get(0).uuid);
                        post(best.get(0));
                    }
                }
            }
            return this;
        }

        JSONObject into(JSONObject data) {
            data.put("users", new JSONArray(new ArrayList<>(userOut.values())));
            data.put("posts", new JSONArray(new ArrayList<>(postOut.values())));
            data.put("topics", new JSONArray(new ArrayList<>(topicOut.values())));
            data.put("topic_misc_info", misc);
            return data;
        }
    }

    // ---- seed ----

    /** Loads users, topics, posts (all with the seed video), likes, comments and follows through the same changes the calls make. */
    void seed(JSONObject seed, byte[] video) {
        seeding = true;
        clock = System.currentTimeMillis() - 2 * 86_400_000L;
        if (video != null) {
            files.put(SEED_VIDEO_KEY, video);
        }
        for (JSONObject u : list(seed, "users")) {
            addUser(u.getString("uuid"), u.getString("name"), u.getString("mobile"), u.getString("password"),
                    u.getIntValue("gender"));
        }
        for (JSONObject t : list(seed, "topics")) {
            addTopic(t.getString("uuid"), t.getString("author"), t.getString("title"), t.getString("text_1"),
                    t.getString("text_2"), t.getString("description"));
        }
        for (JSONObject p : list(seed, "posts")) {
            Post post = addPost(p.getString("uuid"), p.getString("topic"), p.getString("author"),
                    p.getIntValue("standpoint"), p.getString("pk"), SEED_VIDEO_KEY, "cover-" + p.getString("uuid"));
            JSONArray likes = p.getJSONArray("likes");
            for (int i = 0; likes != null && i < likes.size(); i++) {
                evaluate(post, likes.getString(i), true, true);
            }
        }
        List<Comment> made = new ArrayList<>();
        for (JSONObject c : list(seed, "comments")) {
            Integer reply = c.getInteger("reply");
            made.add(addComment(posts.get(c.getString("post")), c.getString("author"), c.getString("text"),
                    reply == null ? null : made.get(reply)));
        }
        for (JSONObject f : list(seed, "follows")) {
            follow(f.getString("from"), f.getString("to"), true);
        }
        seeding = false;
    }

    private static List<JSONObject> list(JSONObject seed, String key) {
        JSONArray array = seed.getJSONArray(key);
        return array == null ? List.of() : array.toJavaList(JSONObject.class);
    }
}
