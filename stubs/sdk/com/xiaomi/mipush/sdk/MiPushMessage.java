// Stand-in for Xiaomi push's MiPushMessage (not served by any registry): a pushed message whose
// content is the payload the server sent.
package com.xiaomi.mipush.sdk;

import java.io.Serializable;

public class MiPushMessage implements Serializable {
    private String content;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
