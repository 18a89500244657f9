package com.telteno.ms.ui;

import com.telteno.ms.R;

/**
 * Tells the user that the licence terms changed; the button accepts them.
 */
public final class EulaUpdatedActivity extends MessageActivity {

    @Override
    protected int getMessage() {
        return R.string.eula_updated_message;
    }

    @Override
    protected void onAccept() {
        setResult(RESULT_OK);
    }
}
