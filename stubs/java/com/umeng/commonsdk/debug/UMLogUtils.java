/*
 * STAND-IN for the Umeng analytics SDK's log helper (com.umeng), which no registry serves: the
 * URL goes into the log line as it is.
 */
package com.umeng.commonsdk.debug;

public class UMLogUtils {
    public static String makeUrl(String url) {
        return url;
    }
}
