package e.a;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Abstract base pairing an enabled flag with a list of cancellables.
 */
public abstract class b {
    // registered cancellables, cancelled by remove()
    public CopyOnWriteArrayList<Cancellable> b = new CopyOnWriteArrayList<>();
    // enabled state
    public boolean a;

    public b(boolean enabled) {
        a = enabled;
    }

    public void a(@NonNull Cancellable cancellable) {
        b.add(cancellable);
    }

    public void b(@NonNull Cancellable cancellable) {
        b.remove(cancellable);
    }

    @MainThread
    public final boolean isEnabled() {
        return a;
    }

    /**
     * The list is not cleared after cancelling. A cancel() that calls b() is safe here because the
     * loop walks a copy-on-write snapshot.
     */
    @MainThread
    public final void remove() {
        for (Cancellable cancellable: b) {
            cancellable.cancel();
        }
    }

    @MainThread
    public final void setEnabled(boolean enabled) {
        a = enabled;
    }

    @MainThread
    public abstract void handleOnBackPressed();
}
