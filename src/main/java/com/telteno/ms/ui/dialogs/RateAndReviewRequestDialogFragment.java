/*
 * Builds an alert that asks for a rating. Ok starts a view intent for a market: address built from
 * the app's own package name, and cancel only dismisses the alert.
 */
package com.telteno.ms.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.telteno.ms.R;
import com.telteno.ms.ui.AppDialog;

/**
 * Asks the user to rate the app; the positive button opens the app's store page.
 */
public final class RateAndReviewRequestDialogFragment extends AppDialog {

    @Override
    protected Dialog onCreateDialog() {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.rate_title)
                .setMessage(R.string.rate_message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int which) {
                        // The activity's package name is appended after id=, so each build with
                        // its own package opens its own store listing.
                        getActivity().startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + getActivity().getPackageName())));
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
