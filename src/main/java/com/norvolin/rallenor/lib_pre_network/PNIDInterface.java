/*
 * Declares a single method returning a string id.
 */
package com.norvolin.rallenor.lib_pre_network;

public interface PNIDInterface {
    String getId();
}
