/*
 * A plain holder pairing a TV's id with its address; both fields are public and mutable.
 */
package com.rallenor.jason.bean;

/**
 * A TV that answered find_device: its id and the address it answered from.
 */
public class DeviceBean {
    public String id;
    public String ip;

    public DeviceBean(String id, String ip) {
        this.id = id;
        this.ip = ip;
    }
}
