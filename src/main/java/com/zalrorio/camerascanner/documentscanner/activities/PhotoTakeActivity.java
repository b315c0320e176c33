/*
 * Runs a full-screen CameraX preview and still capture for the document scanner, with a gallery
 * pick as a second source of images. onCreate lays out the screen and, once the TextureView has a
 * size, calls startCamera. startCamera binds a Preview, fed to the view through onSurfaceReady,
 * and an ImageCapture, and wires the shutter button. A capture is written to a JPEG in the app's
 * files directory, read back into memory and deleted, then passed to onPictureCaptured, which
 * stores the bytes and opens the scan screen. A gallery pick returns through onActivityResult with
 * request code 100 and opens the same screen with the image's path and URI.
 */
package com.zalrorio.camerascanner.documentscanner.activities;

import android.content.ActivityNotFoundException;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.Rational;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.CameraX;
import androidx.camera.core.FlashMode;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureConfig;
import androidx.camera.core.Preview;
import androidx.camera.core.PreviewConfig;

import com.evlera.cameraview.demo.PicturePreviewActivity;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.zalrorio.camerascanner.documentscanner.R;
import com.zalrorio.camerascanner.documentscanner.UriUtils;
import com.scanlibrary.ScanActivity;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class PhotoTakeActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Receives the camera preview; its width and height, read in startCamera, set the preview
     * target and the size later sent on as nativeWidth and nativeHeight.
     */
    private TextureView textureView;

    private boolean capturing;


    /**
     * Last captured JPEG bytes; public and static, so code outside this instance can read them.
     */
    public static byte[] capturedImage;
    /**
     * View size recorded by the first startCamera after a reset; onPictureCaptured opens the
     * scanner only while it is set, then clears it.
     */
    private Size nativeSize;

    /**
     * Base time for the "delay" extra; zero means unset, and onPictureCaptured sets it back to
     * zero after each capture.
     */
    private long captureStartTime;
    boolean flashOn = false;
    public ViewGroup controlsLayout;


    /**
     * Created in startCamera; toggleFlash and the shutter listener both use it, so they work only
     * once the camera has started.
     */
    ImageCapture imageCapture;




    private void showToast(String text, boolean longDuration) {
        Toast.makeText(this, text, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }


    /**
     * Builds both use cases from the TextureView's current size, so it has to run after the view
     * is laid out; onCreate arranges this with post.
     */
    private void startCamera() {


        // Clears use cases bound by an earlier call, so the new Preview and ImageCapture do not
        // stack on old ones.
        CameraX.unbindAll();

        int viewW = textureView.getWidth();
        int viewH = textureView.getHeight();
        // For a 1080 x 1920 view the target ratio is 1080/1920 and the target resolution is 1080 x
        // 1920.
        Rational aspectRatio = new Rational(viewW, viewH);
        Size screen = new Size(viewW, viewH);

        // Only the first size after a reset is kept; later calls leave it until onPictureCaptured
        // clears it.
        if (nativeSize == null)
            nativeSize = screen;

        PreviewConfig previewConfig = new PreviewConfig.Builder()
                .setTargetAspectRatio(aspectRatio)
                .setTargetResolution(screen)
                .build();

        Preview preview = new Preview(previewConfig);

        // Each new preview output goes to onSurfaceReady, which attaches its SurfaceTexture to the
        // view.
        preview.setOnPreviewOutputUpdateListener(new Preview.OnPreviewOutputUpdateListener() {
            @Override
            public void onUpdated(Preview.PreviewOutput output) {
                onSurfaceReady(output);
            }
        });

        // The display rotation read here sets the capture's target rotation for this binding.
        ImageCaptureConfig imageCaptureConfig = new ImageCaptureConfig.Builder()
                .setCaptureMode(ImageCapture.CaptureMode.MAX_QUALITY)
                .setTargetRotation(getWindowManager().getDefaultDisplay().getRotation())
                .build();

        imageCapture = new ImageCapture(imageCaptureConfig);

        findViewById(R.id.capturePhoto).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showToast("Capturing picture...", false);
                findViewById(R.id.prog).setVisibility(View.VISIBLE);

                // The preview frame is grabbed before the capture starts and is shown as a still
                // in previeww 150 ms later, after the flash.
                final Bitmap bitmap = textureView.getBitmap();

                final Handler handler = new Handler();
                // View.setForeground exists only from API 23, so older devices skip the flash; the
                // white cover goes on at 100 ms and comes off at 150 ms.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Short white flash over the preview to signal the shot
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            findViewById(R.id.container).setForeground(new ColorDrawable(Color.WHITE));
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    findViewById(R.id.container).setForeground(null);
                                }
                            }, 50);
                        }
                    }, 100);
                }

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (bitmap != null) {
                            ((ImageView) findViewById(R.id.previeww)).setImageBitmap(bitmap);
                        }
                    }
                }, 150);

                // Capture controls stay hidden while the photo is saved; onError shows them again
                // and hides the progress bar made visible above.
                findViewById(R.id.bottom_ui_1).setVisibility(View.INVISIBLE);
                findViewById(R.id.bottom_ui_2).setVisibility(View.INVISIBLE);
                findViewById(R.id.bottom_ui_3).setVisibility(View.INVISIBLE);
                findViewById(R.id.gridview).setVisibility(View.GONE);

                ContextWrapper cw = new ContextWrapper(PhotoTakeActivity.this);
                String path = cw.getFilesDir().getPath();
                long timestamp = System.currentTimeMillis();

                // Named by System.currentTimeMillis(), so captures a millisecond or more apart get
                // different files.
                File file = new File(path + "/" + timestamp + ".jpg");

                imageCapture.takePicture(file, new ImageCapture.OnImageSavedListener() {
                    @Override
                    public void onImageSaved(File saveLocation) {

                        // The whole file is read into one array sized by its length. If opening or
                        // reading throws, the exception is only printed and the array is passed on
                        // as it is. A file read whole is removed.
                        int size = (int) saveLocation.length();
                        byte[] byteArray = new byte[size];
                        BufferedInputStream buf = null;
                        try {
                            buf = new BufferedInputStream(new FileInputStream(saveLocation));
                            buf.read(byteArray, 0, byteArray.length);
                            buf.close();
                            saveLocation.delete();
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        onPictureCaptured(byteArray);

                    }

                    @Override
                    public void onError(ImageCapture.UseCaseError errorCode, String message, Throwable exc) {
                        Toast.makeText(getBaseContext(), "Photo capture failed: " + message, Toast.LENGTH_LONG).show();
                        if (exc != null) {
                            exc.printStackTrace();
                        }
                        findViewById(R.id.bottom_ui_1).setVisibility(View.VISIBLE);
                        findViewById(R.id.bottom_ui_2).setVisibility(View.VISIBLE);
                        findViewById(R.id.bottom_ui_3).setVisibility(View.VISIBLE);
                        findViewById(R.id.gridview).setVisibility(View.VISIBLE);
                        findViewById(R.id.prog).setVisibility(View.GONE);
                    }
                });
            }
        });

        // Binding to this activity's lifecycle lets CameraX start and stop the camera along with
        // it.
        CameraX.bindToLifecycle(this, imageCapture, preview);
    }


    /**
     * Turns the preview back against the display's rotation, about the view centre. The display
     * rotation is matched against the Surface.ROTATION_ constants; any other value returns early
     * and leaves the current transform unchanged.
     */
    private void applyPreviewRotation() {
        Matrix transform = new Matrix();

        // Rotating about the measured centre keeps the picture centred; for example, a 1080 x 1920
        // view turns about (540, 960).
        float cx = textureView.getMeasuredWidth() / 2f;
        float cy = textureView.getMeasuredHeight() / 2f;

        int displayRotation = getWindowManager().getDefaultDisplay().getRotation();

        int degrees = 0;
        switch (displayRotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
            default:
                return;

        }
        // With ROTATION_90 this is postRotate(-90, cx, cy), a quarter turn counter-clockwise.
        transform.postRotate(-degrees, cx, cy);

        textureView.setTransform(transform);
    }

    public void openGallery() {
        Intent gallery = new Intent(Intent.ACTION_PICK);
        gallery.setType("image/*");
        try {
            // Request code 100 is the one onActivityResult matches to treat the result as a picked
            // image.
            startActivityForResult(gallery, 100);

        } catch (ActivityNotFoundException e) {
            // When no app can handle an image pick, the failure is only logged.
            Log.e("CameraActivity", e.getMessage());
        }
    }

    public void openGallerySafely() {
        try {
            // Catches anything else thrown while starting the pick, so a failed pick only logs.
            openGallery();
        } catch (Exception e) {
            Log.e("CameraActivity", e.getMessage());
        }
    }


    /**
     * Re-adding the view at index 0 puts it first in the parent's drawing order, beneath its
     * siblings, before the new texture is set and the rotation applied.
     */
    public void onSurfaceReady(Preview.PreviewOutput surfaceOutput) {
        final ViewGroup parent = (ViewGroup) textureView.getParent();
        parent.removeView(textureView);
        parent.addView(textureView, 0);

        textureView.setSurfaceTexture(surfaceOutput.getSurfaceTexture());
        applyPreviewRotation();
    }

    /**
     * Reached from onImageSaved with the bytes read back from the saved JPEG.
     */
    public void onPictureCaptured(byte[] picture) {
        Log.e("Capturing Picture", "Inside OnPicture ");
        long now = System.currentTimeMillis();

        if (!capturing) {
            if (captureStartTime == 0) {
                // An unset start time is moved 300 ms back, so the delay extra becomes 300; for
                // example, now = 5000 gives a start of 4700 and a delay of 300.
                captureStartTime = now - 300;
            }

            capturedImage = picture;
            // ScanActivity receives the same array that capturedImage holds.
            ScanActivity.wrapWeakReference(capturedImage);
            Log.e("Capturing Picture", "Calling ScanActivity");

            Intent data = new Intent(PhotoTakeActivity.this, ScanActivity.class);


            // On devices whose primary ABI is arm64-v8a, PicturePreviewActivity takes
            // ScanActivity's place; the same extras go to either one.
            if (Build.CPU_ABI.equalsIgnoreCase("arm64-v8a")) {
                data = new Intent(PhotoTakeActivity.this, PicturePreviewActivity.class);
            }


            data.putExtra("FLAG", "CAMERA");
            data.putExtra("delay", now - captureStartTime);

            // Without nativeSize no screen opens, though both values below are still reset.
            if(nativeSize != null) {
                data.putExtra("nativeWidth", nativeSize.getWidth());
                data.putExtra("nativeHeight", nativeSize.getHeight());
                startActivity(data);
            }



            captureStartTime = 0;
            nativeSize = null;
        }
    }


    /**
     * Switches between on and off and keeps the button icon in step; the mode applies to later
     * takePicture calls on this imageCapture.
     */
    public void toggleFlash() {
        flashOn = !flashOn;
        if (flashOn) {
            imageCapture.setFlashMode(FlashMode.ON);
            ((ImageButton) findViewById(R.id.toggleFlash)).setImageResource(R.drawable.theme_flash_on_new);
        } else {
            imageCapture.setFlashMode(FlashMode.OFF);
            ((ImageButton) findViewById(R.id.toggleFlash)).setImageResource(R.drawable.theme_flash_off_new);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && requestCode == 100) {
            final Uri imageUri = data.getData();

            if (imageUri != null) {

                Intent scanner = new Intent(PhotoTakeActivity.this, ScanActivity.class);
                // Same ABI choice as in onPictureCaptured.
                if (Build.CPU_ABI.equalsIgnoreCase("arm64-v8a")) {
                    scanner = new Intent(PhotoTakeActivity.this, PicturePreviewActivity.class);
                }
                scanner.putExtra("FLAG", "GALLERY");
                try {
                    // "uri" carries a file path from UriUtils; if that throws, the extra is left
                    // out and the scanner still gets "rawuri", the content URI as a string.
                    scanner.putExtra("uri", UriUtils.getPath(PhotoTakeActivity.this, imageUri));

                } catch (Exception e) {
                    Log.e("CameraActivity", e.getMessage());
                }
                scanner.putExtra("rawuri", imageUri.toString());
                startActivity(scanner);
            }
        }
    }




    @Override
    public void onBackPressed() {
        BottomSheetBehavior<View> behavior = BottomSheetBehavior.from(controlsLayout);

        // The first Back press hides the controls sheet; only when it is already hidden does Back
        // leave, opening the saved documents list and finishing this activity.
        if (behavior.getState() != BottomSheetBehavior.STATE_HIDDEN) {
            behavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        } else {
            super.onBackPressed();
            startActivity(new Intent(this, SavedDocumentsActivity.class));
            finish();
        }
    }

    @Override
    public void onClick(View view) {
        // Only the gallery and flash buttons come here; the shutter has its own listener set in
        // startCamera.
        switch (view.getId()) {
            case R.id.toggleFlash:
                toggleFlash();
                break;
            case R.id.toggleGallery:
                openGallerySafely();
                break;
        }
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // A TextureView draws only in a hardware-accelerated window.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        getWindow().setStatusBarColor(getResources().getColor(R.color.black2));


        // Window features must be requested before setContentView, which is why this comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.phototake_activity);


        textureView = findViewById(R.id.texture_view);

        findViewById(R.id.toggleGallery).setOnClickListener(this);
        findViewById(R.id.toggleFlash).setOnClickListener(this);




        // After the first layout, so that the TextureView has its size.
        textureView.post(new Runnable() {
            @Override
            public void run() {
                startCamera();
            }
        });

        controlsLayout = findViewById(R.id.controls);



        // The sheet starts hidden; the listener removes itself, so later layout passes leave it.
        controlsLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {

                        BottomSheetBehavior.from(controlsLayout)
                                .setState(BottomSheetBehavior.STATE_HIDDEN);
                        controlsLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                });
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean permissionsGranted = true;

        // Starts true and ANDs in each result, so it stays true only when all are granted, and
        // also when grantResults is empty.
        for (int grantResult : grantResults) {
            permissionsGranted = permissionsGranted && grantResult == PackageManager.PERMISSION_GRANTED;
        }
    }


}
