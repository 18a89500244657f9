/*
 * Shows the activation message; pressing the button marks parental control as activated in its
 * settings and returns RESULT_OK before the screen closes.
 */
package com.telteno.ms.ui;

import com.telteno.ms.R;
import com.telteno.parentalcontrol.ParentalControlSettings;

/**
 * Activates parental control on a child's device.
 */
public final class DigitalParentingActivationActivity extends MessageActivity {

    @Override
    protected int getMessage() {
        return R.string.activation_message;
    }

    @Override
    protected void onAccept() {
        ParentalControlSettings.getInstance().setActivated(true);
        setResult(RESULT_OK);
    }
}
