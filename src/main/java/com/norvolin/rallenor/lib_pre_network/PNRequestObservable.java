/*
 * Stores a result string and pushes it to its observers.
 */
package com.norvolin.rallenor.lib_pre_network;

import java.util.Observable;

/**
 * Holds a request's result; setting it notifies the observers.
 */
public class PNRequestObservable extends Observable {
    public String result;

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
        // Without setChanged, notifyObservers does nothing; observers run synchronously on the
        // caller's thread.
        setChanged();
        notifyObservers(result);
    }
}
