/*
 * Adapts java.util.Observer to a typed callback; registering it on any other Observable makes the
 * cast in update throw ClassCastException.
 */
package com.norvolin.rallenor.lib_pre_network;

import java.util.Observable;
import java.util.Observer;

/**
 * Observes a PNRequestObservable and is called with it when its result is set.
 */
public abstract class PNObserver implements Observer {

    @Override
    public void update(Observable observable, Object data) {
        call((PNRequestObservable) observable);
    }

    public abstract void call(PNRequestObservable observable);
}
