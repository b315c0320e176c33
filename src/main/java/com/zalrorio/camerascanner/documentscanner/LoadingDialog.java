package com.zalrorio.camerascanner.documentscanner;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * The app's progress dialog. With a close button it lets the user stop the text recognition:
 * the button sends the local broadcast "CLOSE_OCR_DIALOG" that OCRDetectedTextActivity waits for.
 */
public class LoadingDialog extends ProgressDialog {

    public LoadingDialog(final Context context, boolean withCloseButton) {
        super(context);
        if (withCloseButton) {
            setButton(DialogInterface.BUTTON_NEGATIVE, "Close", (dialog, which) -> {
                Intent intent = new Intent("CLOSE_OCR_DIALOG");
                intent.putExtra("CLOSE_DIALOG", "close");
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            });
        }
    }
}
