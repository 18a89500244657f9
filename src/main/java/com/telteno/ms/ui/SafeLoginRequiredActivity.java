package com.telteno.ms.ui;

import com.telteno.ms.R;

/**
 * Tells the user of a child profile that signing in to the safe service is needed.
 */
public final class SafeLoginRequiredActivity extends MessageActivity {

    @Override
    protected int getMessage() {
        return R.string.safe_login_message;
    }

    @Override
    protected void onAccept() {
        setResult(RESULT_CANCELED);
    }
}
