/*
 * Subclasses supply getUuid; models with duplicate uuids collapse to one entry in toMap.
 */
package com.velvoto.estel.model.base;

/**
 * A server entity with a uuid; the key of CollectionUtils.toMap.
 */
public abstract class BaseModel {
    public abstract String getUuid();
}
