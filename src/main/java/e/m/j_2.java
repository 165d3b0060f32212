package e.m;

import androidx.lifecycle.LifecycleOwner;

/**
 * An object with an Android lifecycle.
 */
public interface j_2 extends LifecycleOwner {
}
