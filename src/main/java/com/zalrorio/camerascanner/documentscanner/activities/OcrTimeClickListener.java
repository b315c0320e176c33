/*
 * Opens the OCR time picker. It maps the stored millisecond value to a list position and shows a
 * single-choice dialog with that position checked. Item taps go to the activity through
 * OcrTimeSelectListener, and the Done press goes through OcrTimeDoneListener, which also updates
 * durationView.
 */
package com.zalrorio.camerascanner.documentscanner.activities;

import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

class OcrTimeClickListener implements View.OnClickListener {
    final SavedDocumentsActivity activity;
    final TextView durationView;

    OcrTimeClickListener(SavedDocumentsActivity activity, TextView durationView) {
        this.activity = activity;
        this.durationView = durationView;
    }

    @Override
    public final void onClick(View v)
        {
            // Position 0 (45 sec) is used for 45000, 0 or any value not listed. For example, a
            // stored 90000 preselects index 2, "1.5 minutes".
            int timeTxtpos = 0;
            int ocrTime = activity.prefs.getInt(SavedDocumentsActivity.PREF_OCR_TIME);
            if (ocrTime == 60000) timeTxtpos = 1;
            else if (ocrTime == 90000) timeTxtpos = 2;
            else if (ocrTime == 120000) timeTxtpos = 3;
            else if (ocrTime == 180000) timeTxtpos = 4;
            else if (ocrTime == 240000) timeTxtpos = 5;

            // The order must match the indexes that applyOcrTime maps back to milliseconds.
            String[] items = {"45 sec", "1 minute", "1.5 minutes", "2 minutes", "3 minutes", "4 minutes"};

            AlertDialog.Builder builder = new AlertDialog.Builder(activity.context);

            builder.setTitle("Choose OCR time");
            builder.setSingleChoiceItems(items, timeTxtpos, new OcrTimeSelectListener(this));
            builder.setPositiveButton("Done", new OcrTimeDoneListener(this));

            AlertDialog dialog = builder.create();
            dialog.show();
        }
}
