/*
 * Robolectric tests for the camera screen: capture, flash, gallery pick and back handling. The
 * capture reads its picture from a JPEG whose path is held in the ImageCapture.SCENE_PROPERTY
 * system property. setUp writes an 80 by 60 scene and points the property at it, and tearDown
 * clears the property and restores Build.CPU_ABI, because both are global and would otherwise
 * carry into later tests. Results are read from the intents the activity starts, from toasts and
 * from view state.
 */
package com.zalrorio.camerascanner.documentscanner.activities;

import static com.zalrorio.camerascanner.documentscanner.activities.TestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageButton;

import androidx.camera.core.CameraX;
import androidx.camera.core.FlashMode;
import androidx.camera.core.ImageCapture;

import com.evlera.cameraview.demo.PicturePreviewActivity;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.scanlibrary.ScanActivity;
import com.zalrorio.camerascanner.documentscanner.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PhotoTakeActivityTest {
    private File scene;
    private PhotoTakeActivity activity;

    @Before
    public void setUp() throws IOException {
        scene = writeJpeg(File.createTempFile("scene", ".jpg"), picture(80, 60, Color.DKGRAY, 20, 10, 60, 50, Color.WHITE));
        System.setProperty(ImageCapture.SCENE_PROPERTY, scene.getPath());
        activity = Robolectric.buildActivity(PhotoTakeActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        System.clearProperty(ImageCapture.SCENE_PROPERTY);
        // onArm64TheCaptureGoesToThePicturePreview changes this static field; putting back
        // armeabi-v7a keeps the other tests on the ScanActivity route.
        ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "armeabi-v7a");
    }

    /**
     * Clicks capture, waits until an activity has been started, and pops its intent.
     */
    private Intent capture() {
        activity.findViewById(R.id.capturePhoto).performClick();
        idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void captureSavesThePictureAndHandsItToTheScanScreen() throws IOException {
        assertTrue(CameraX.isBound(activity.imageCapture));
        TextureView preview = activity.findViewById(R.id.texture_view);
        // The preview needs a surface, and so a size, before the capture, because its width and
        // height are sent as nativeWidth and nativeHeight.
        idleUntil(() -> preview.getSurfaceTexture() != null);
        Intent scan = capture();

        assertEquals("Capturing picture...", ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.bottom_ui_2).getVisibility());
        assertEquals(ScanActivity.class.getName(), scan.getComponent().getClassName());
        assertEquals("CAMERA", scan.getStringExtra("FLAG"));
        assertEquals(300L, scan.getLongExtra("delay", 0));
        assertTrue(preview.getWidth() > 0 && preview.getHeight() > 0);
        assertEquals(preview.getWidth(), scan.getIntExtra("nativeWidth", 0));
        assertEquals(preview.getHeight(), scan.getIntExtra("nativeHeight", 0));
        // The captured bytes are held in the static capturedImage and equal the scene file byte
        // for byte, and no <digits>.jpg is written to the files folder.
        assertArrayEquals(Files.readAllBytes(scene.toPath()), PhotoTakeActivity.capturedImage);
        File[] saved = activity.getFilesDir().listFiles((dir, name) -> name.matches("\\d+\\.jpg"));
        assertEquals(0, saved.length);
    }

    @Test
    public void onArm64TheCaptureGoesToThePicturePreview() {
        // On an arm64-v8a device the capture goes to PicturePreviewActivity instead of
        // ScanActivity.
        ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "arm64-v8a");
        assertEquals(PicturePreviewActivity.class.getName(), capture().getComponent().getClassName());
    }

    @Test
    public void aFailedCaptureSaysSoAndShowsTheControlsAgain() {
        // Pointing the property at a file that does not exist makes the capture fail.
        System.setProperty(ImageCapture.SCENE_PROPERTY, new File(scene.getParentFile(), "no-such-scene.jpg").getPath());
        activity.findViewById(R.id.capturePhoto).performClick();
        idleUntil(() -> ShadowToast.getTextOfLatestToast().startsWith("Photo capture failed"));

        // A failed capture shows the controls again, after they were hidden for the capture, and
        // starts no activity.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bottom_ui_2).getVisibility());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void flashButtonSwitchesTheModeAndItsIcon() {
        ImageButton flash = activity.findViewById(R.id.toggleFlash);
        // The first click turns flash on and the second turns it off, each time with the matching
        // icon resource.
        flash.performClick();
        assertEquals(FlashMode.ON, activity.imageCapture.getFlashMode());
        assertEquals(R.drawable.theme_flash_on_new, shadowOf(flash.getDrawable()).getCreatedFromResId());

        flash.performClick();
        assertEquals(FlashMode.OFF, activity.imageCapture.getFlashMode());
        assertEquals(R.drawable.theme_flash_off_new, shadowOf(flash.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aGalleryPickGoesToTheScanScreenWithItsPathAndUri() throws IOException {
        activity.findViewById(R.id.toggleGallery).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // The gallery pick uses ACTION_PICK with request code 100, and the result handler is then
        // fed that same intent carrying the scene file's Uri.
        assertEquals(100, pick.requestCode);

        Uri picked = Uri.fromFile(scene);
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        Intent scan = shadowOf(activity).getNextStartedActivity();
        assertEquals(ScanActivity.class.getName(), scan.getComponent().getClassName());
        assertEquals("GALLERY", scan.getStringExtra("FLAG"));
        // The scan screen receives the file's path as uri and the Uri's string form as rawuri.
        assertEquals(scene.getPath(), scan.getStringExtra("uri"));
        assertEquals(picked.toString(), scan.getStringExtra("rawuri"));
    }

    @Test
    public void backHidesTheControlsFirstThenReturnsToTheList() {
        BottomSheetBehavior<View> sheet = BottomSheetBehavior.from(activity.controlsLayout);
        sheet.setState(BottomSheetBehavior.STATE_EXPANDED);
        // While the controls sheet is expanded, back only hides it and starts nothing.
        activity.onBackPressed();
        assertEquals(BottomSheetBehavior.STATE_HIDDEN, sheet.getState());
        assertNull(shadowOf(activity).getNextStartedActivity());

        sheet.setState(BottomSheetBehavior.STATE_EXPANDED);
        // Layout and idling let the sheet settle as expanded, and then as hidden, so the next back
        // sees a settled hidden sheet.
        activity.controlsLayout.requestLayout();
        idleFor(1000);
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheet.getState());
        sheet.setState(BottomSheetBehavior.STATE_HIDDEN);
        idleFor(1000);

        // With the sheet hidden, back opens the saved-documents list and closes the camera.
        activity.onBackPressed();
        assertEquals(SavedDocumentsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
