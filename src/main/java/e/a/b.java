package e.a;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Abstract base pairing an enabled flag with a list of cancellables.
 */
public abstract class b {
    // registered cancellables, cancelled by remove()
    public CopyOnWriteArrayList<Cancellable> cancellables = new CopyOnWriteArrayList<>();
    // enabled state
    public boolean enabled;

    public b(boolean enabled) {
        this.enabled = enabled;
    }

    public void addCancellable(@NonNull Cancellable cancellable) {
        cancellables.add(cancellable);
    }

    public void removeCancellable(@NonNull Cancellable cancellable) {
        cancellables.remove(cancellable);
    }

    @MainThread
    public final boolean isEnabled() {
        return enabled;
    }

    /**
     * The list is not cleared after cancelling. A cancel() that calls removeCancellable() is safe
     * here because the loop walks a copy-on-write snapshot.
     */
    @MainThread
    public final void remove() {
        for (Cancellable cancellable: cancellables) {
            cancellable.cancel();
        }
    }

    @MainThread
    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @MainThread
    public abstract void handleOnBackPressed();
}
