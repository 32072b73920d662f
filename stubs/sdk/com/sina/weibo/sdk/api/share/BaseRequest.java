// Stand-in for the Weibo SDK's share BaseRequest (not served by any registry).
package com.sina.weibo.sdk.api.share;

public abstract class BaseRequest {
    public String transaction;
}
