/*
 * Forwards the dialog's Done press to SavedDocumentsActivity.applyOcrTime. That method stores the
 * last tapped choice and updates the label view held by the OcrTimeClickListener.
 */
package com.zalrorio.camerascanner.documentscanner.activities;

import android.content.DialogInterface;

class OcrTimeDoneListener implements DialogInterface.OnClickListener {
    final OcrTimeClickListener clickListener;

    OcrTimeDoneListener(OcrTimeClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        clickListener.activity.applyOcrTime(clickListener.durationView, dialog, which);
    }
}
