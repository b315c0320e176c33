package com.zalrorio.camerascanner.documentscanner;

import android.content.Context;
import android.net.Uri;

import androidx.exifinterface.media.ExifInterface;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The rotation, in degrees, that a JPEG's EXIF orientation asks for: 0, 90, 180 or 270.
 */
public final class ExifHelper {

    private ExifHelper() {
    }

    public static int getOrientationFromBytes(byte[] jpeg) {
        return read(new ByteArrayInputStream(jpeg));
    }

    /**
     * Takes a content or file Uri, or a Uri that is only a file path.
     */
    public static int getOrientationFromUri(Context context, Uri uri) {
        try {
            InputStream in = uri.getScheme() == null || "file".equals(uri.getScheme())
                    ? new FileInputStream(uri.getPath())
                    : context.getContentResolver().openInputStream(uri);
            return read(in);
        } catch (IOException | SecurityException e) {
            return 0;
        }
    }

    private static int read(InputStream in) {
        try (InputStream stream = in) {
            return new ExifInterface(stream).getRotationDegrees();
        } catch (IOException e) {
            return 0;
        }
    }
}
