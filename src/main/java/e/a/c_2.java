package e.a;

import androidx.activity.OnBackPressedDispatcher;

import androidx.annotation.NonNull;
import androidx.lifecycle.LifecycleOwner;

/**
 * Exposes the activity's OnBackPressedDispatcher on top of its LifecycleOwner.
 */
public interface c_2 extends LifecycleOwner {


    @NonNull
    OnBackPressedDispatcher getOnBackPressedDispatcher();
}
