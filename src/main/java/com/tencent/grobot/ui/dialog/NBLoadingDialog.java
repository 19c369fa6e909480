/*
 * A dialog with a horizontal progress bar above a message line. Callers push percentages and text
 * into it, and the back key goes to a listener they register instead of closing the dialog.
 */
package com.tencent.grobot.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * The dialog shown while the page's pack downloads: progress, a message, and back to give up.
 */
public class NBLoadingDialog extends Dialog {
    private final ProgressBar progressBar;
    private final TextView messageView;
    private DialogInterface.OnClickListener onBackClickListener;

    public NBLoadingDialog(Context context) {
        super(context);
        // Non-cancelable, so back presses and outside touches never close it on their own.
        setCancelable(false);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        // Progress is a percentage, so setProgress(45) fills the bar a little under half.
        progressBar.setMax(100);
        messageView = new TextView(context);
        layout.addView(progressBar);
        layout.addView(messageView);
        setContentView(layout);
    }

    public void setProgress(int progress) {
        progressBar.setProgress(progress);
    }

    public void setMessage(String message) {
        messageView.setText(message);
    }

    public void setOnBackClickListener(DialogInterface.OnClickListener listener) {
        onBackClickListener = listener;
    }

    @Override
    public void onBackPressed() {
        // Without a listener, back does nothing. With one, the listener gets BUTTON_NEGATIVE as if
        // a cancel button were pressed. The super call is skipped, so the dialog stays open unless
        // the listener dismisses it.
        if (onBackClickListener != null) {
            onBackClickListener.onClick(this, DialogInterface.BUTTON_NEGATIVE);
        }
    }
}
