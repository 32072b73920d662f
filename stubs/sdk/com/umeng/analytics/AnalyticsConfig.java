// Stand-in for Umeng analytics' AnalyticsConfig (not served by any registry): nothing is sent, so
// the encryption switch has nothing to change.
package com.umeng.analytics;

public class AnalyticsConfig {
    public static void enableEncrypt(boolean enabled) {
    }
}
