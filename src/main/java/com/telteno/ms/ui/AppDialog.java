/*
 * show adds the fragment under the tag app_dialog_<id>. onStart builds the dialog once and shows
 * it, onStop hides it, and onDestroy dismisses it and reports the last pressed button to the
 * listener. When the user closes the dialog, onDismiss calls dismiss, which removes the fragment,
 * so onDestroy runs and the listener hears onDialogClosed. The listener is not kept in the
 * arguments, so a fragment rebuilt after recreation has none.
 */
package com.telteno.ms.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.core.BackStackRecord;
import app.core.FragmentManager;
import app.core.FragmentTransaction;

/**
 * A dialog kept as a fragment, so it follows the activity and comes back after recreation. The
 * dialog id picks its texts (strings app_dialog_&lt;id&gt;_title/_message/_positive/_negative) unless
 * title and message are given. Buttons report BUTTON_POSITIVE or BUTTON_NEGATIVE.
 */
public class AppDialog extends Fragment implements DialogInterface.OnClickListener, DialogInterface.OnDismissListener {
    /**
     * These are the class's own codes, distinct from DialogInterface.BUTTON_POSITIVE (-1) and
     * BUTTON_NEGATIVE (-2).
     */
    public static final int BUTTON_POSITIVE = 1;
    public static final int BUTTON_NEGATIVE = 2;

    public interface IDialogListener {
        void onDialogButtonClicked(int buttonId, String resultText);

        void onDialogClosed(int buttonId, String resultText);
    }

    /** Show and dismiss with commits that may be lost with the activity's saved state. */
    public boolean allowStateLoss;
    IDialogListener listener;
    Dialog dialog;
    /**
     * Stays 0 until a button is pressed, so a dialog closed with back or an outside touch reports
     * 0 to onDialogClosed.
     */
    private int clickedButton;

    /**
     * The id, title and message go into the arguments so onCreateDialog can rebuild the texts. A
     * null title or message falls back to the string resources.
     */
    public static AppDialog show(int dialogId, String title, String message, FragmentActivity activity, IDialogListener listener) {
        AppDialog d = new AppDialog();
        Bundle args = new Bundle();
        args.putInt("id", dialogId);
        args.putString("title", title);
        args.putString("message", message);
        d.setArguments(args);
        d.listener = listener;
        d.show(activity.getSupportFragmentManager(), "app_dialog_" + dialogId);
        return d;
    }

    /** Dismisses the dialog shown with the tag, if any. */
    public static void dismiss(String tag, FragmentActivity activity) {
        Fragment f = activity.getSupportFragmentManager().findFragmentByTag(tag);
        if (f instanceof AppDialog) {
            ((AppDialog) f).dismiss();
        }
    }

    public void show(FragmentManager manager, String tag) {
        FragmentTransaction t = new BackStackRecord(manager).doAddOp(0, this, tag, BackStackRecord.OP_ADD);
        if (allowStateLoss) {
            t.commitAllowingStateLoss();
        } else {
            t.commit();
        }
    }

    public void dismiss() {
        // After the first removal isAdded is false, so a second call from onDismiss does nothing.
        if (isAdded()) {
            FragmentTransaction t = new BackStackRecord(getActivity().getSupportFragmentManager()).remove(this);
            if (allowStateLoss) {
                t.commitAllowingStateLoss();
            } else {
                t.commit();
            }
        }
    }

    /** Builds the dialog from the texts of its id, or the given title and message. */
    protected Dialog onCreateDialog() {
        Bundle args = getArguments();
        int id = args.getInt("id");
        String title = args.getString("title");
        String message = args.getString("message");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // An explicit title or message wins over the resource text. If neither exists, text
        // returns null and the dialog shows no title or message.
        builder.setTitle(title != null ? title : text(id, "title"));
        builder.setMessage(message != null ? message : text(id, "message"));
        String positive = text(id, "positive");
        // Without a positive string resource, the positive button reads the platform's OK. The
        // negative button appears only when its resource exists.
        builder.setPositiveButton(positive != null ? positive : getResources().getString(android.R.string.ok), this);
        String negative = text(id, "negative");
        if (negative != null) {
            builder.setNegativeButton(negative, this);
        }
        return builder.create();
    }

    private String text(int id, String part) {
        // getIdentifier returns 0 when no resource has that name, for example
        // app_dialog_3_negative for id 3 with no negative text.
        int res = getResources().getIdentifier("app_dialog_" + id + "_" + part, "string", getActivity().getPackageName());
        return res != 0 ? getResources().getString(res) : null;
    }

    @Override
    public void onStart() {
        // The dialog is built once per fragment instance. After onStop has hidden it, onStart only
        // shows it again.
        if (dialog == null) {
            dialog = onCreateDialog();
            dialog.setOnDismissListener(this);
        }
        dialog.show();
    }

    @Override
    public void onStop() {
        // Hiding keeps the dialog and its state alive while the activity is stopped. It is
        // non-null here because onStart has run.
        dialog.hide();
    }

    @Override
    public void onDestroy() {
        if (dialog != null) {
            // The dismiss listener is cleared first so that this dismiss does not call back into
            // dismiss on a fragment that is being destroyed.
            dialog.setOnDismissListener(null);
            dialog.dismiss();
            dialog = null;
        }
        if (listener != null) {
            listener.onDialogClosed(clickedButton, null);
        }
    }

    @Override
    public void onClick(DialogInterface d, int which) {
        // Every button other than the positive one, here only the negative, maps to
        // BUTTON_NEGATIVE.
        clickedButton = which == DialogInterface.BUTTON_POSITIVE ? BUTTON_POSITIVE : BUTTON_NEGATIVE;
        if (listener != null) {
            listener.onDialogButtonClicked(clickedButton, null);
        }
    }

    @Override
    public void onDismiss(DialogInterface d) {
        dismiss();
    }
}
