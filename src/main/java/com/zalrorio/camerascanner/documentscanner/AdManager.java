/*
 * Builds, entirely in code, the modal "loading ad" dialog that screens show while an interstitial
 * is waited for; the outer class only groups it and cannot be created.
 */
package com.zalrorio.camerascanner.documentscanner;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Helpers around the interstitial ads.
 */
public final class AdManager {

    private AdManager() {
    }

    /**
     * The small "loading ad" dialog that covers the wait before an interstitial shows.
     */
    public static class AdController extends Dialog {

        public AdController(Activity activity) {
            super(activity);
            // The window feature has to be requested before setContentView below, or Android
            // rejects the request.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            LinearLayout content = new LinearLayout(activity);
            content.setGravity(Gravity.CENTER_VERTICAL);
            // 16 dp turned into pixels: at density 2.0 this gives 32 px of padding around the
            // content and between spinner and text.
            int padding = (int) (16 * activity.getResources().getDisplayMetrics().density);
            content.setPadding(padding, padding, padding, padding);
            content.addView(new ProgressBar(activity));
            TextView message = new TextView(activity);
            message.setText("Loading ad...");
            message.setPadding(padding, 0, 0, 0);
            content.addView(message);
            setContentView(content);
            // Back and outside taps cannot close it, so the dialog only goes away when the code
            // that showed it dismisses it.
            setCancelable(false);
        }
    }
}
