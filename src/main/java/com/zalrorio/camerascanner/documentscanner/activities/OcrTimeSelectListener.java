/*
 * Forwards each item tap in the OCR time dialog to setOcrTimeChoice, which only records the index;
 * nothing is stored until Done is pressed.
 */
package com.zalrorio.camerascanner.documentscanner.activities;

import android.content.DialogInterface;

class OcrTimeSelectListener implements DialogInterface.OnClickListener {
    final OcrTimeClickListener clickListener;

    OcrTimeSelectListener(OcrTimeClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        clickListener.activity.setOcrTimeChoice(dialog, which);
    }
}
