/*
 * Lets the user choose between a TV and a phone interface with two cards, starting TVActivity or
 * PhoneActivity and finishing itself so back does not return here. Focus changes, as from a D-pad,
 * turn the focused card yellow and scale it to 1.2 over 460 ms, reversing both when focus leaves.
 * The first card takes focus at start, so remote users land on an item straight away.
 */
package com.rallenor.jason.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.core.view.ViewCompat;

import com.rallenor.jason.R;
import com.norvolin.rallenor.lib_pre_network.PNViewFind;

import app.media.core.base.BaseActivity;

public class LauncherActivity extends BaseActivity {

    @PNViewFind
    public CardView one;
    @PNViewFind
    public CardView two;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chose_launcher_item);
        View view = this.findViewById(R.id.heimo);
        view.setVisibility(View.GONE);
        setupViews();
    }

    private void setupViews() {
        // Binds the annotated card fields; it must come before any listener is set on them.
        PNViewFind.Bind.init(this);
        one.setOnClickListener(v -> {
            Intent intent = new Intent(LauncherActivity.this, TVActivity.class);
            startActivity(intent);
            finish();
        });
        two.setOnClickListener(v -> {
            Intent intent = new Intent(LauncherActivity.this, PhoneActivity.class);
            startActivity(intent);
            finish();
        });
        one.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                one.setCardBackgroundColor(Color.parseColor("#fed403"));
                ViewCompat.animate(one).scaleY(1.2f).scaleX(1.2f).setDuration(460);
            } else {
                one.setCardBackgroundColor(Color.parseColor("#f2f2f2"));
                ViewCompat.animate(one).scaleY(1.0f).scaleX(1.0f).setDuration(460);
            }
        });
        two.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                two.setCardBackgroundColor(Color.parseColor("#fed403"));
                ViewCompat.animate(two).scaleY(1.2f).scaleX(1.2f).setDuration(460);
            } else {
                two.setCardBackgroundColor(Color.parseColor("#f2f2f2"));
                ViewCompat.animate(two).scaleY(1.0f).scaleX(1.0f).setDuration(460);
            }
        });
        // Taking focus fires the listener above, so the first card starts highlighted and
        // enlarged.
        one.requestFocus();
    }
}
