/*
 * Forwards handle calls to a weakly held target, which must be an EventHandler or the cast throws,
 * and drops them after free or once the target is collected.
 */
package app.call;

import app.ui.EventHandler;

import java.lang.ref.WeakReference;

public class WeakCallback<T> implements EventHandler{

    public WeakReference<T> ref;

    public WeakCallback(WeakReference<T> ref){
        this.ref = ref;
    }

    public void free(){
        ref.clear();
        ref = null;
    }

    @Override
    public void handle(int type, Object... objs) {
        if(ref != null && ref.get() != null){
            ((EventHandler)ref.get()).handle(type,objs);
        }
    }
}
