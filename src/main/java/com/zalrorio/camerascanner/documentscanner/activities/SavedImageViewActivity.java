/*
 * Shows one saved image full screen and lets the user open it for text selection, share it, copy
 * it into public Pictures, or delete it. Two intent extras drive this: "imgPath" is what Glide
 * shows and what text selection receives, while "imgPathG" is the file that share, save and delete
 * work on. Save and delete each ask first in a bottom sheet built from the same layout, with
 * textview1 as Cancel and textview2 as OK. Back, and a confirmed delete, both lead to the saved
 * documents list.
 */
package com.zalrorio.camerascanner.documentscanner.activities;

import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.zalrorio.camerascanner.documentscanner.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import uk.co.senab.photoview.PhotoView;

public class SavedImageViewActivity extends AppCompatActivity {

    private PhotoView imageView;
    String imagePath;
    String imageFilePath;

    /**
     * Held so the nested click and scan callbacks can reach this activity as a Context.
     */
    public Context activityContext;


    public void openTextSelection(String imagePath){
        Intent i = new Intent(SavedImageViewActivity.this , SelectionTextPortionActivity.class);
        i.putExtra("com.ltapps.textscanner.message", Uri.fromFile( new File(imagePath)).toString() );
        startActivity(i);
    }


    @Override
    public void onBackPressed() {

        // Leaving always reopens the saved documents list instead of only returning to the screen
        // underneath.
        super.onBackPressed();
        startActivity(new Intent(this, SavedDocumentsActivity.class));
        finish();


    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.savedimageviewactivity);


        activityContext = this;

        imageView = findViewById(R.id.fullImg);

        try {


            Intent intent = getIntent();

            imagePath = intent.getStringExtra("imgPath");
            imageFilePath = intent.getStringExtra("imgPathG");

            // A missing "imgPath" makes getStringExtra return null, so isEmpty throws and the
            // catch logs it; an empty string just skips loading.
            if (!imagePath.isEmpty()) {
                Glide.with(this)
                        .load(imagePath)
                        .into(imageView);
            }
        } catch (Exception e) {
            Log.e("ImgPopupActivity", e.getMessage());
        }


        findViewById(R.id.imgViewOcr).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {



                openTextSelection(imagePath);


            }
        });


        findViewById(R.id.shareTxt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // The authority has to match a FileProvider declared in the manifest, and the
                    // file has to lie under one of its paths; otherwise getUriForFile throws and
                    // the share is only logged.
                    Uri contentUri = FileProvider.getUriForFile(activityContext, "camscanner.documentscanner.pdfreader.provider", new File(imageFilePath));
                    Intent share = new Intent();
                    share.setAction(Intent.ACTION_SEND);
                    share.putExtra(Intent.EXTRA_STREAM, contentUri);
                    // The read grant lets the app chosen in the chooser open the content URI.
                    share.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    share.setType("image/*");
                    startActivity(Intent.createChooser(share, "Share Image"));
                } catch (Exception e) {
                    Log.e("ImgPopupActivity", e.getMessage());
                }
            }
        });


        findViewById(R.id.saveTxt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                final View sheetView = getLayoutInflater().inflate(R.layout.ocr_confirmation, null);

                final BottomSheetDialog dialog = new BottomSheetDialog(SavedImageViewActivity.this);

                final TextView titleText = sheetView.findViewById(R.id.title);
                final TextView descriptionText = sheetView.findViewById(R.id.description);
                final TextView cancelButton = sheetView.findViewById(R.id.textview1);
                final TextView okButton = sheetView.findViewById(R.id.textview2);

                titleText.setText("Save To Gallery");
                descriptionText.setText("Are you sure you want to save image to Gallery?");
                cancelButton.setText("Cancel");
                okButton.setText("OK");

                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        dialog.dismiss();
                    }
                });

                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        dialog.dismiss();
                        try {
                            // Copies go to Pictures/DocsScanner in public storage, which is
                            // created with any missing parents on first use.
                            File saveFolder = new File(Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_PICTURES), "/DocsScanner");
                            if (!saveFolder.exists()) {
                                saveFolder.mkdirs();

                            }

                            File sourceFile = new File(imageFilePath);
                            // The copy keeps the source's file name, so saving the same image
                            // twice overwrites the earlier copy.
                            File destinationFile = new File(String.valueOf(saveFolder) + File.separator + sourceFile.getName());

                            FileInputStream inputStream = new FileInputStream(sourceFile);
                            FileOutputStream outputStream = new FileOutputStream(destinationFile);

                            final int BUFFER = 1024;
                            byte[] data = new byte[BUFFER];
                            int count;

                            // Copies 1024 bytes at a time; read returns -1 at end of file, which
                            // ends the loop.
                            while ((count = inputStream.read(data)) > 0) {
                                outputStream.write(data, 0, count);
                            }

                            inputStream.close();
                            outputStream.close();


                            // Scanning the new file lets the gallery list it; the callback only
                            // logs the path and the resulting URI.
                            MediaScannerConnection.scanFile(activityContext,
                                    new String[]{destinationFile.toString()},
                                    null,
                                    new MediaScannerConnection.OnScanCompletedListener() {

                                        public void onScanCompleted(String path, Uri uri) {
                                            Log.i("ExternalStorage", "Scanned " + path + ":");
                                            Log.i("ExternalStorage", "-> uri=" + uri);
                                        }
                                    });

                            // The toast appears as soon as the scan is requested, not when it
                            // finishes.
                            Toast.makeText(activityContext, "Pic saved in gallery!", Toast.LENGTH_SHORT).show();


                        } catch (Exception e) {
                            Log.e("ImgPopupActivity", e.getMessage());
                        }

                    }
                });


                dialog.setContentView(sheetView);
                dialog.show();


            }
        });


        findViewById(R.id.deleteTxt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                final View sheetView = getLayoutInflater().inflate(R.layout.ocr_confirmation, null);

                final BottomSheetDialog dialog = new BottomSheetDialog(SavedImageViewActivity.this);

                final TextView titleText = sheetView.findViewById(R.id.title);
                final TextView descriptionText = sheetView.findViewById(R.id.description);
                final TextView cancelButton = sheetView.findViewById(R.id.textview1);
                final TextView okButton = sheetView.findViewById(R.id.textview2);

                titleText.setText("Delete");
                descriptionText.setText("Are you sure you want to delete image?");
                cancelButton.setText("Cancel");
                okButton.setText("OK");

                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });

                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        dialog.dismiss();

                        try {
                            // A file that is already gone is skipped; the toast appears either
                            // way.
                            File file = new File(imageFilePath);
                            if (file.exists()) {
                                file.delete();
                            }

                            Toast.makeText(activityContext, "Picture deleted!", Toast.LENGTH_SHORT).show();
                        } catch (Exception e) {
                            Log.e("ImgPopupActivity", e.getMessage());
                        }


                        // Runs even if deleting threw, so a confirmed delete always returns to the
                        // saved documents list.
                        startActivity(new Intent(SavedImageViewActivity.this, SavedDocumentsActivity.class));
                        finish();

                    }
                });


                dialog.setContentView(sheetView);
                dialog.show();


            }
        });


    }




}
