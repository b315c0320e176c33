/*
 * Stand-in for tess-two's TessBaseAPI (com.googlecode.tesseract.android), whose native code runs
 * only on Android: it hands the recognition on to Debian's tesseract command (package
 * tesseract-ocr), with the trained data of <datapath>/tessdata. The engine mode 0 that the app
 * passes means whichever engine the installed data holds. Without that language's data, or when
 * the command fails, the text is "". See the README.
 */
package com.googlecode.tesseract.android;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class TessBaseAPI {
    private String tessdata;
    private String language;
    private boolean initialized;
    private File image;

    public boolean init(String datapath, String language, int ocrEngineMode) {
        this.tessdata = new File(datapath, "tessdata").getPath();
        this.language = language;
        initialized = new File(tessdata, language + ".traineddata").isFile();
        return initialized;
    }

    public String getInitLanguagesAsString() {
        return language;
    }

    /**
     * Keeps the bitmap's grey levels as a PGM file for the command.
     */
    public void setImage(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        try {
            image = File.createTempFile("tess", ".pgm");
            image.deleteOnExit();
            try (OutputStream out = new FileOutputStream(image)) {
                out.write(("P5\n" + w + " " + h + "\n255\n").getBytes(StandardCharsets.US_ASCII));
                byte[] grey = new byte[w * h];
                for (int i = 0; i < pixels.length; i++) {
                    int p = pixels[i];
                    grey[i] = (byte) ((299 * (p >> 16 & 0xFF) + 587 * (p >> 8 & 0xFF) + 114 * (p & 0xFF)) / 1000);
                }
                out.write(grey);
            }
        } catch (IOException e) {
            image = null;
        }
    }

    public String getUTF8Text() {
        if (!initialized || image == null) {
            return "";
        }
        Process process = null;
        try {
            process = new ProcessBuilder("tesseract", image.getPath(), "stdout",
                    "--tessdata-dir", tessdata, "-l", language)
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            try (InputStream in = process.getInputStream()) {
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    text.write(buffer, 0, n);
                }
            }
            if (process.waitFor() != 0) {
                return "";
            }
            return text.toString(StandardCharsets.UTF_8.name()).trim();
        } catch (IOException | InterruptedException e) {
            return "";
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
    }

    /**
     * Frees the engine; its image file goes with it.
     */
    public void end() {
        if (image != null) {
            image.delete();
        }
        image = null;
        initialized = false;
    }
}
