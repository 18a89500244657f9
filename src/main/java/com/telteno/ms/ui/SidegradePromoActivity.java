package com.telteno.ms.ui;

import android.content.Intent;

import com.telteno.ms.R;

/**
 * Offers the full product; the button opens the subscribe page.
 */
public final class SidegradePromoActivity extends MessageActivity {

    @Override
    protected int getMessage() {
        return R.string.sidegrade_message;
    }

    @Override
    protected void onAccept() {
        startActivity(new Intent(this, MainActivity.class).putExtra("intent_show_upgrade_view", true));
    }
}
