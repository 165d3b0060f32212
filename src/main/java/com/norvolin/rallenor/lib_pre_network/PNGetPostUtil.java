/*
 * Treats a null or empty response as an error and any other text as success.
 */
package com.norvolin.rallenor.lib_pre_network;

import android.text.TextUtils;

public class PNGetPostUtil {
    public static final String ERROR_EMPTY = "no response";

    /**
     * @return the error text, or null when the result is no error
     */
    public static String isError(String result) {
        return TextUtils.isEmpty(result) ? ERROR_EMPTY : null;
    }
}
