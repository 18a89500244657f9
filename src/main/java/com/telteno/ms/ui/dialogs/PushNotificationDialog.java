/*
 * Builds a dialog fragment from a push message. newInstance copies the title, text and address
 * into arguments, and onCreateDialog reads them back. It builds an alert with a cancel button and,
 * only when an address exists, an open button that starts a view intent for it.
 */
package com.telteno.ms.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.telteno.ms.R;
import com.telteno.ms.push.PushNotificationMessage;
import com.telteno.ms.ui.AppDialog;

/**
 * Shows a push message; its button opens the message's address.
 */
public final class PushNotificationDialog extends AppDialog {

    /** @return the dialog, or null when there is no message or it has neither title nor text */
    public static PushNotificationDialog newInstance(PushNotificationMessage msg) {
        // A message with only one of title or text is still shown, and the missing part is null in
        // the dialog.
        if (msg == null || (msg.title == null && msg.text == null)) {
            return null;
        }
        PushNotificationDialog dialog = new PushNotificationDialog();
        Bundle args = new Bundle();
        args.putString("title", msg.title);
        args.putString("message", msg.text);
        args.putString("url", msg.url);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    protected Dialog onCreateDialog() {
        // The values are read from the arguments, so they stay with the fragment instead of living
        // in fields.
        final String url = getArguments().getString("url");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getString("title"))
                .setMessage(getArguments().getString("message"))
                .setNegativeButton(android.R.string.cancel, null);
        // A null address leaves cancel as the only button.
        if (url != null) {
            builder.setPositiveButton(R.string.push_open, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface di, int which) {
                    getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                }
            });
        }
        return builder.create();
    }
}
