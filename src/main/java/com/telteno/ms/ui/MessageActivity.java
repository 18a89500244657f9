package com.telteno.ms.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A screen that shows one message and a button; the button does the screen's action and closes it.
 */
abstract class MessageActivity extends Activity {

    protected abstract int getMessage();

    /** The text shown: the message itself unless a screen fills in its figures. */
    protected CharSequence getMessageText() {
        return getText(getMessage());
    }

    /** Run when the user presses the button, before the screen closes. */
    protected abstract void onAccept();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(32, 32, 32, 32);
        TextView message = new TextView(this);
        message.setText(getMessageText());
        layout.addView(message);
        Button button = new Button(this);
        button.setText(android.R.string.ok);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAccept();
                finish();
            }
        });
        layout.addView(button);
        setContentView(layout);
    }
}
