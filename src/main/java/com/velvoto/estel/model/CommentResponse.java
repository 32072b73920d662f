/*
 * Turns a comment-list JSON payload into display items. parseCommentList reads the paged comment
 * uuid list, plus the users and comments arrays, into maps that assemble looks up by uuid.
 * assemble then walks the uuid list in order and pairs each comment with its author. Callers must
 * call assemble after parsing, since getCommentList stays empty until then.
 */
package com.velvoto.estel.model;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.velvoto.estel.helper.CollectionUtils;
import com.velvoto.estel.model.base.Assemblable;
import com.velvoto.estel.model.base.CommentItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommentResponse implements Assemblable {
    protected PagedUuidList commentUuids;
    protected Map<String, User> userMap = new HashMap<>();
    protected Map<String, Comment> commentMap = new HashMap<>();
    protected List<CommentItem> commentList = new ArrayList<>();

    public PagedUuidList getComment_uuids() {
        return commentUuids;
    }

    public List<CommentItem> getCommentList() {
        return commentList;
    }

    /**
     * Keeps the order of comment_uuids; a uuid with no comment, or a comment whose author is
     * missing from the users map, is dropped. A second call appends the same items again.
     */
    @Override
    public void assemble() {
        if (commentUuids != null) {
            for (String uuid : commentUuids.getList()) {
                Comment comment = commentMap.get(uuid);
                if (comment == null) {continue;}

                User user = userMap.get(comment.getAuthor_uuid());
                if (user == null) {continue;}

                CommentItem commentItem = new CommentItem(comment, user);
                // The reply user is set only for a non-empty reply uuid, and it may still be null
                // if the users map lacks that id.
                if (!TextUtils.isEmpty(comment.getReply_user_uuid())) {
                    commentItem.setReplyUser(userMap.get(comment.getReply_user_uuid()));
                }
                commentList.add(commentItem);
            }
        }
    }

    /**
     * A null object or missing keys leave the defaults: a null commentUuids, so that assemble adds
     * nothing, and empty maps.
     */
    public static CommentResponse parseCommentList(JSONObject object) {
        CommentResponse commentResponse = new CommentResponse();

        if (object == null) {
            return commentResponse;
        }

        if (object.containsKey("comment_uuids")) {
            PagedUuidList pagedUuidList = new PagedUuidList();
            pagedUuidList.fillFrom(object.getJSONObject("comment_uuids"));
            commentResponse.commentUuids = pagedUuidList;
        }

        if (object.containsKey("users")) {
            List<User> list = JSON.parseArray(object.getJSONArray("users").toString(), User.class);
            if (!CollectionUtils.isEmpty(list)) {
                commentResponse.userMap = CollectionUtils.toMap(list);
            }
        }

        if (object.containsKey("comments")) {
            List<Comment> list = JSON.parseArray(object.getJSONArray("comments").toString(), Comment.class);
            if (!CollectionUtils.isEmpty(list)) {
                commentResponse.commentMap = CollectionUtils.toMap(list);
            }
        }

        return commentResponse;
    }
}
