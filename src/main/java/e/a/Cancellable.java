/*
 * A one-method interface for objects that can be told to cancel.
 */
package e.a;

/**
 * A cancellable that b keeps and cancels on remove().
 */
public interface Cancellable {
    void cancel();
}
