/*
 * Provides null-tolerant emptiness checks and an index of models keyed by uuid.
 */
package com.velvoto.estel.helper;

import com.velvoto.estel.model.base.BaseModel;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class CollectionUtils {
    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    /**
     * Keys each model by its uuid; a later model with the same uuid replaces an earlier one.
     */
    public static <T extends BaseModel> Map<String, T> toMap(List<T> list) {
        Map<String, T> map = new HashMap<>();
        // A null list throws NullPointerException, and an empty list gives an empty map. For items
        // with uuids a, b, a, the map has two keys, and a maps to the third item.
        for (T item : list) {
            map.put(item.getUuid(), item);
        }
        return map;
    }
}
