package e.a;

import androidx.activity.OnBackPressedDispatcher;

import e.b.h0;
import e.m.j_2;

/**
 * Exposes the activity's OnBackPressedDispatcher on top of j_2.
 */
public interface c_2 extends j_2 {


    @h0
    OnBackPressedDispatcher getOnBackPressedDispatcher();
}
