// Stand-in for the Weibo SDK's WeiboMessage (not served by any registry): a single-object share.
package com.sina.weibo.sdk.api;

public class WeiboMessage {
    public BaseMediaObject mediaObject;
}
