// Stand-in for Umeng feedback's Reply (not served by any registry): one message of a conversation.
package com.umeng.fb.model;

public class Reply {
    /** "user_reply" or "dev_reply". */
    public String type;
    public String content;
    /** Epoch milliseconds. */
    public long created_at;
    /** "not_sent" until a sync has sent it, then "sent". */
    public String status;
}
