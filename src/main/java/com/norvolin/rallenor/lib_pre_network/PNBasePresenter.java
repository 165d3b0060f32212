/*
 * A public, non-final static tag, so any class can change it.
 */
package com.norvolin.rallenor.lib_pre_network;

/**
 * Log tag shared by the presenter classes.
 */
public class PNBasePresenter {
    public static String tag = "PNBasePresenter";
}
