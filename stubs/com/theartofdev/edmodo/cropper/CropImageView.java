/*
 * Stand-in for Android-Image-Cropper's CropImageView (com.theartofdev.edmodo.cropper), which is
 * not served here: a small working view. It shows the image of a file or content Uri, turns it by
 * quarter turns, and keeps a crop window, the whole image at first, whose nearest edge follows
 * the user's finger; getCroppedImageAsync hands the window's pixels to the listener on the main
 * looper. See the README.
 */
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;

/**
 * Shows a decoded image fitted and centred in the view, with a crop window kept in bitmap pixels;
 * loading and rotation both go through setBitmap, which resets the window, while touch and
 * cropping read it.
 */
public class CropImageView extends View {
    private final Paint windowPaint = new Paint();
    private Bitmap bitmap;
    private Rect window;
    private OnCropImageCompleteListener listener;

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        windowPaint.setStyle(Paint.Style.STROKE);
        windowPaint.setColor(Color.WHITE);
        windowPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    public interface OnCropImageCompleteListener {
        void onCropImageComplete(CropImageView view, CropResult result);
    }

    public static class CropResult {
        private final Bitmap bitmap;

        CropResult(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }
    }

    public void setImageUriAsync(Uri uri) {
        // The image is decoded on the calling thread before this returns, unlike the library,
        // whose setImageUriAsync loads it in a background task.
        try (InputStream in = getContext().getContentResolver().openInputStream(uri)) {
            setBitmap(BitmapFactory.decodeStream(in));
        } catch (IOException e) {
            setBitmap(null);
        }
    }

    public void rotateImage(int degrees) {
        if (bitmap == null) {
            return;
        }
        int turns = ((degrees / 90) % 4 + 4) % 4;
        Bitmap turned = bitmap;
        for (int i = 0; i < turns; i++) {
            turned = quarterTurnRight(turned);
        }
        setBitmap(turned);
    }

    public void setOnCropImageCompleteListener(OnCropImageCompleteListener listener) {
        this.listener = listener;
    }

    public void getCroppedImageAsync() {
        // The crop is cut here on the calling thread and only the listener call is posted, whereas
        // the library crops in a background task.
        final Bitmap cropped = bitmap == null ? null : cropWindow();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) {
                listener.onCropImageComplete(this, new CropResult(cropped));
            }
        });
    }

    private void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        // The window starts as the whole image, while the library's default crop window is inset
        // from the image edges.
        window = bitmap == null ? null : new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        invalidate();
    }

    private Bitmap cropWindow() {
        int w = window.width();
        int h = window.height();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, window.left, window.top, w, h);
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        out.setPixels(pixels, 0, w, 0, 0, w, h);
        return out;
    }

    private static Bitmap quarterTurnRight(Bitmap source) {
        int w = source.getWidth();
        int h = source.getHeight();
        int[] in = new int[w * h];
        source.getPixels(in, 0, w, 0, 0, w, h);
        int[] out = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                out[x * h + (h - 1 - y)] = in[y * w + x];
            }
        }
        Bitmap turned = Bitmap.createBitmap(h, w, Bitmap.Config.ARGB_8888);
        turned.setPixels(out, 0, h, 0, 0, h, w);
        return turned;
    }

    /**
     * Where the image is drawn: fitted in the view, centred.
     */
    private RectF imageBounds() {
        float scale = Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
        float w = bitmap.getWidth() * scale;
        float h = bitmap.getHeight() * scale;
        float left = (getWidth() - w) / 2;
        float top = (getHeight() - h) / 2;
        return new RectF(left, top, left + w, top + h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        RectF bounds = imageBounds();
        canvas.drawBitmap(bitmap, null, bounds, null);
        float scale = bounds.width() / bitmap.getWidth();
        canvas.drawRect(bounds.left + window.left * scale, bounds.top + window.top * scale,
                bounds.left + window.right * scale, bounds.top + window.bottom * scale, windowPaint);
    }

    /**
     * Moves the window edge nearest to the finger to the finger, keeping the window at least one
     * pixel wide and high.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null || getWidth() == 0 || getHeight() == 0) {
            return false;
        }
        RectF bounds = imageBounds();
        float scale = bounds.width() / bitmap.getWidth();
        int x = Math.round(Math.max(0, Math.min(bitmap.getWidth(), (event.getX() - bounds.left) / scale)));
        int y = Math.round(Math.max(0, Math.min(bitmap.getHeight(), (event.getY() - bounds.top) / scale)));
        int[] distances = {Math.abs(x - window.left), Math.abs(x - window.right),
                Math.abs(y - window.top), Math.abs(y - window.bottom)};
        int nearest = 0;
        for (int i = 1; i < 4; i++) {
            if (distances[i] < distances[nearest]) {
                nearest = i;
            }
        }
        if (nearest == 0) window.left = Math.min(x, window.right - 1);
        else if (nearest == 1) window.right = Math.max(x, window.left + 1);
        else if (nearest == 2) window.top = Math.min(y, window.bottom - 1);
        else window.bottom = Math.max(y, window.top + 1);
        invalidate();
        return true;
    }
}
