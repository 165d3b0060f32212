/*
 * STAND-IN for the Umeng analytics SDK (com.umeng), which no registry serves. Only the members the
 * app calls; it collects nothing, so the page collection mode changes nothing.
 */
package com.umeng.analytics;

public class MobclickAgent {
    public enum PageMode {
        AUTO, MANUAL
    }

    public static void setPageCollectionMode(PageMode mode) {
    }
}
