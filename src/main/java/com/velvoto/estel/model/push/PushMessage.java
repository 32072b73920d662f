/*
 * All fields start null and nothing here fills them, so a reader must check param before reading
 * its uri.
 */
package com.velvoto.estel.model.push;

/**
 * Payload of a push notification: a type and an optional param carrying a scheme uri.
 */
public class PushMessage {
    public String type;
    public PushParam param;

    public String getType() {
        return type;
    }

    public PushParam getParam() {
        return param;
    }

    public static class PushParam {
        public String uri;

        public String getUri() {
            return uri;
        }
    }
}
