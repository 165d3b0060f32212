package e.a;

/**
 * A cancellable that b keeps and cancels on remove().
 */
public interface a {
    void cancel();
}
