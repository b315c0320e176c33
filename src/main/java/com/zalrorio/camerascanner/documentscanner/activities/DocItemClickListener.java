/*
 * Turns taps and long presses on the saved-documents grid into actions on the shared
 * SavedDocumentsActivity state. A long press switches the activity into selection mode, and while
 * that mode is on a tap toggles the tapped item's selection instead of opening it. Outside
 * selection mode a tap opens the item by its kind. Images go to SavedImageViewActivity, sometimes
 * after an interstitial handled by ShowAdThenOpenRunnable and OpenViewerAdListener. PDF and text
 * files go to an outside viewer through a FileProvider content URI. Every action reads the item by
 * adapter position from activity.docs, so that list must match what the grid shows.
 */
package com.zalrorio.camerascanner.documentscanner.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.zalrorio.camerascanner.documentscanner.AdConfig;
import com.zalrorio.camerascanner.documentscanner.AdManager;
import com.zalrorio.camerascanner.documentscanner.R;

import java.io.File;

class DocItemClickListener implements SavedDocumentsActivity.ItemClickListener {
    /**
     * Shared with ShowAdThenOpenRunnable and OpenViewerAdListener, which reach the docs list, the
     * ad and the preferences through it.
     */
    final SavedDocumentsActivity activity;

    DocItemClickListener(SavedDocumentsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(View view, int position)
        {
            // In selection mode a tap only flips the item's selected flag, and nothing opens.
            if (activity.docs.size() == 0 || activity.selectionMode)
            {
                if (activity.docs.get(position).isSelected())
                {
                    activity.docs.get(position).setSelected(false);
                } else {
                    activity.docs.get(position).setSelected(true);
                }
                // The adapter draws the checkbox from the item's flag, so only this one position
                // needs rebinding.
                activity.docsAdapter.notifyItemChanged(position);
            } else if (!activity.docs.get(position).isPdf() && !activity.docs.get(position).isText())
            {
                // Trace with an ad loaded each time: the flag starts absent and reads as true, so
                // the first tap shows the ad and ShowAdThenOpenRunnable stores false. The second
                // tap finds false, stores true and opens at once, and the third shows the ad
                // again. With no ad loaded the flag is left as it is and the viewer opens at once.
                Intent i;
                // The interstitial is offered on every other image opening
                if (!activity.sharedPreferences.getBoolean("addisplay", true))
                {
                    // Re-arms the ad for the next image tap.
                    activity.prefsEditor.putBoolean("addisplay", true);
                    activity.prefsEditor.apply();
                    i = new Intent(activity, SavedImageViewActivity.class);
                } else {
                    // This path returns early, and OpenViewerAdListener opens the viewer when the
                    // ad is dismissed, using the position captured here.
                    if (activity.interstitialAd != null && activity.interstitialAd.isAdLoaded())
                    {
                        // A non-cancelable loader covers the AdConfig.adDelayMillis wait. The
                        // loader, handler and runnable are kept on the activity so onPause and
                        // onDestroy can dismiss the loader and drop the pending runnable.
                        activity.loader = new AdManager.AdController(activity);
                        activity.loader.setCancelable(false);
                        activity.loader.show();
                        activity.handler = new Handler();
                        activity.showAdRunnable = new ShowAdThenOpenRunnable(this, position);
                        activity.handler.postDelayed(activity.showAdRunnable, AdConfig.adDelayMillis);

                        return;
                    }
                    i = new Intent(activity, SavedImageViewActivity.class);
                }

                // For image items imgPath and imgPathG carry the same absolute path, since
                // LoadDocsTask sets both from the file.
                i.putExtra("imgPath", activity.docs.get(position).getImagePath());
                i.putExtra("imgPathG", activity.docs.get(position).getFilePath());
                activity.startActivity(i);
                // Finishing removes the list from the back stack once the viewer is started.
                activity.finish();
            } else if (activity.docs.get(position).isPdf())
            {
                try
                {
                    // getUriForFile throws IllegalArgumentException for a path outside the
                    // provider's configured roots, and the outer catch turns that into a toast.
                    Uri fileUri = FileProvider.getUriForFile(activity.context, "com.zalrorio.camerascanner.documentscanner.provider", new File(activity.docs.get(position).getFilePath()));
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setDataAndType(fileUri, "application/pdf");
                    // The read grant lets the app chosen from the chooser open the content URI.
                    i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // When no app can view the file this is only logged, and the user sees no
                    // message.
                    try
                    {
                        activity.startActivity(Intent.createChooser(i, "Open File"));
                    } catch (ActivityNotFoundException e)
                    {
                        Log.e("MyDocsActivity", "Exception: " + e.getMessage());
                    }
                } catch (Exception e)
                {
                    Toast.makeText(activity.context, " " + e.getMessage(), Toast.LENGTH_LONG).show();
                    Log.e("MyDocsActivity", "Exception: " + e.getMessage());
                }
            } else if (activity.docs.get(position).isText()) {
                try
                {
                    // Same flow as the PDF branch, with the text/plain type.
                    Uri fileUri = FileProvider.getUriForFile(activity.context, "com.zalrorio.camerascanner.documentscanner.provider", new File(activity.docs.get(position).getFilePath()));
                    Intent i4 = new Intent(Intent.ACTION_VIEW);
                    i4.setDataAndType(fileUri, "text/plain");
                    i4.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    try
                    {
                        activity.startActivity(Intent.createChooser(i4, "Open File"));
                    } catch (ActivityNotFoundException e)
                    {
                        Log.e("MyDocsActivity", "Exception: " + e.getMessage());
                    }
                } catch (Exception e)
                {
                    Toast.makeText(activity.context, " " + e.getMessage(), Toast.LENGTH_LONG).show();
                    Log.e("MyDocsActivity", "Exception: " + e.getMessage());
                }
            }
        }

    @Override
    public void onItemLongClick(View view, int position)
        {
            try
            {
                // The adapter shows checkboxes only while selectionMode is true, so the full
                // refresh below rebinds every row to show them.
                activity.selectionMode = true;
                activity.selectedIndex = position;
                activity.docs.get(position).setSelected(true);
                // The bottom bar with share, save and delete replaces the camera button until
                // selection mode ends.
                activity.bottomBarGroup.setVisibility(View.VISIBLE);
                activity.findViewById(R.id.imgStartCam).setVisibility(View.GONE);
                activity.docsAdapter.notifyDataSetChanged();
            } catch (Exception e) {
                Log.e("MyDocsActivity", e.getMessage());
            }
        }
}
