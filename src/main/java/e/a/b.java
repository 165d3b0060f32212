package e.a;

import e.b.e0;
import e.b.h0;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Abstract base pairing an enabled flag with a list of cancellables.
 */
public abstract class b {
    // registered cancellables, cancelled by remove()
    public CopyOnWriteArrayList<a> b = new CopyOnWriteArrayList<>();
    // enabled state
    public boolean a;

    public b(boolean enabled) {
        a = enabled;
    }

    public void a(@h0 a cancellable) {
        b.add(cancellable);
    }

    public void b(@h0 a cancellable) {
        b.remove(cancellable);
    }

    @e0
    public final boolean isEnabled() {
        return a;
    }

    /**
     * The list is not cleared after cancelling. A cancel() that calls b() is safe here because the
     * loop walks a copy-on-write snapshot.
     */
    @e0
    public final void remove() {
        for (a cancellable: b) {
            cancellable.cancel();
        }
    }

    @e0
    public final void setEnabled(boolean enabled) {
        a = enabled;
    }

    @e0
    public abstract void handleOnBackPressed();
}
