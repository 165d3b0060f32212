/*
 * STAND-IN for the Umeng analytics SDK (com.umeng), which no registry serves. Only the members the
 * app calls; it keeps the page collection mode and collects nothing.
 */
package com.umeng.analytics;

public class MobclickAgent {
    public enum PageMode {
        AUTO, MANUAL
    }

    public static PageMode pageMode = PageMode.AUTO;

    public static void setPageCollectionMode(PageMode mode) {
        pageMode = mode;
    }
}
