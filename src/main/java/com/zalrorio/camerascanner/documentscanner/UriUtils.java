/*
 * Returns the path of a file Uri directly, asks the content resolver for the MediaStore DATA
 * column of a content Uri and returns the first row's value, and returns null for any other scheme
 * or an empty result.
 */
package com.zalrorio.camerascanner.documentscanner;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * The file path behind a file: or content: Uri, or null where there is none.
 */
public final class UriUtils {

    private UriUtils() {
    }

    public static String getPath(Context context, Uri uri) {
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            String[] projection = {MediaStore.Images.Media.DATA};
            // try-with-resources closes the cursor and accepts a null one without calling close.
            try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    // getColumnIndexOrThrow throws IllegalArgumentException if the provider's
                    // result has no DATA column.
                    return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                }
            }
        }
        return null;
    }
}
