// Stand-in for the Weibo SDK's BaseMediaObject (not served by any registry): the fields common to
// shared objects.
package com.sina.weibo.sdk.api;

public abstract class BaseMediaObject {
    public String identify;
    public String title;
    public String description;
    public String actionUrl;
    public byte[] thumbData;
}
