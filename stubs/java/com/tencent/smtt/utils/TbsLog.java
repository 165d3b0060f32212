/*
 * STAND-IN for Tencent's X5 SDK log (com.tencent.smtt), which no registry serves: writes to
 * android.util.Log.
 */
package com.tencent.smtt.utils;

import android.util.Log;

public class TbsLog {
    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }
}
