/*
 * One page of string ids with a cursor and a has-more flag; fillFrom fills it from a JSON object,
 * and the response classes' assemble methods read it.
 */
package com.velvoto.estel.model;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.velvoto.estel.helper.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

public final class PagedUuidList {
    private List<String> list = new ArrayList<>();
    private String cursor;
    private boolean hasMore;

    public final String getCursor() {
        return cursor;
    }

    public final boolean isHasmore() {
        return hasMore;
    }

    public final List<String> getList() {
        return list;
    }

    public final void setList(List<String> list) {
        this.list = list;
    }

    /**
     * A null object changes nothing, and missing keys keep earlier values; list entries are
     * appended rather than replaced, so two calls on the same instance join both pages.
     */
    public final void fillFrom(JSONObject object) {
        if (object == null) {
            return;
        }

        if (object.containsKey("cursor")) {
            cursor = object.getString("cursor");
        }

        if (object.containsKey("hasmore")) {
            hasMore = object.getBoolean("hasmore");
        }

        if (object.containsKey("list")) {
            List<String> uuids = JSON.parseArray(object.getJSONArray("list").toString(), String.class);
            if (!CollectionUtils.isEmpty(uuids)) {
                list.addAll(uuids);
            }
        }
    }
}
