package com.telteno.ms.ui;

import android.os.Bundle;

import com.telteno.ms.R;
import com.telteno.ms.engine.ProtectionService;

/**
 * Asks the licence server for the new subscription state (as after a purchase) and tells the user.
 */
public final class UpdateHelperActivity extends MessageActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ProtectionService.requestUpdate(this);
    }

    @Override
    protected int getMessage() {
        return R.string.update_helper_message;
    }

    @Override
    protected void onAccept() {
        setResult(RESULT_OK);
    }
}
