// Stand-in for Xiaomi push's MiPushCommandMessage (not served by any registry): the result of a
// command such as "register", with its arguments (for "register": the reg id).
package com.xiaomi.mipush.sdk;

import java.io.Serializable;
import java.util.List;

public class MiPushCommandMessage implements Serializable {
    String command;
    long resultCode;
    List<String> commandArguments;

    public List<String> getCommandArguments() {
        return commandArguments;
    }

    public long getResultCode() {
        return resultCode;
    }
}
