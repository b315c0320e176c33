/*
 * Test host's PdfDocument: Robolectric has none (its native document is always "closed"). Each
 * page is a bitmap that the page's canvas draws on, and writeTo writes a real PDF of one image a
 * page. Registered for every test in robolectric.properties; the app's code stays as it is.
 */
package com.zalrorio.camerascanner.documentscanner;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.DeflaterOutputStream;

/**
 * Robolectric uses these methods in place of PdfDocument's, so app code that builds PDFs runs
 * unchanged in tests.
 */
@Implements(PdfDocument.class)
public class ShadowPdfDocument {
    /**
     * Kept in the order pages were started; index i of both lists is the same page.
     */
    private final List<Bitmap> pages = new ArrayList<>();
    private final List<PdfDocument.PageInfo> infos = new ArrayList<>();

    /**
     * Empty, so none of the real constructor's setup runs.
     */
    @Implementation
    protected void __constructor__() {
    }

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
        // ARGB so that anything left undrawn stays transparent and rgbOverWhite turns it white.
        Bitmap page = Bitmap.createBitmap(info.getPageWidth(), info.getPageHeight(), Bitmap.Config.ARGB_8888);
        pages.add(page);
        infos.add(info);
        // PdfDocument.Page has no public constructor, so it is built by reflection around a Canvas
        // on the page bitmap, and everything the caller draws lands in that bitmap.
        return ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                ClassParameter.from(Canvas.class, new Canvas(page)),
                ClassParameter.from(PdfDocument.PageInfo.class, info));
    }

    /**
     * Nothing to do: the bitmap already holds the drawing and the page is already in the list.
     */
    @Implementation
    protected void finishPage(PdfDocument.Page page) {
    }

    @Implementation
    protected List<PdfDocument.PageInfo> getPages() {
        // Returns the live list, so the count grows with each startPage.
        return infos;
    }

    @Implementation
    protected void close() {
    }

    @Implementation
    protected void writeTo(OutputStream out) throws IOException {
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        List<Integer> offsets = new ArrayList<>();
        // Object 1 is the catalog, 2 the page tree, then three per page: two pages give 8 objects,
        // with pages at 3 and 6.
        int objects = 2 + 3 * pages.size();
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < pages.size(); i++) {
            // With two pages the kids read "3 0 R 6 0 R ".
            kids.append(3 + 3 * i).append(" 0 R ");
        }
        write(pdf, "%PDF-1.4\n");
        // Each offset is taken just before its object is written, in object-number order, because
        // the cross-reference table lists entries in that order.
        offsets.add(pdf.size());
        write(pdf, "1 0 obj\n<< /Type /Catalog /Pages 2 0 R >>\nendobj\n");
        offsets.add(pdf.size());
        write(pdf, "2 0 obj\n<< /Type /Pages /Kids [" + kids + "] /Count " + pages.size() + " >>\nendobj\n");
        for (int i = 0; i < pages.size(); i++) {
            Bitmap page = pages.get(i);
            int w = page.getWidth();
            int h = page.getHeight();
            int n = 3 + 3 * i;
            // The cm matrix scales the unit-square image to w by h points, so each pixel covers
            // one point of the page.
            byte[] content = ("q " + w + " 0 0 " + h + " 0 0 cm /Im0 Do Q").getBytes(StandardCharsets.US_ASCII);
            byte[] image = rgbOverWhite(page);
            offsets.add(pdf.size());
            write(pdf, n + " 0 obj\n<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + w + " " + h + "] /Resources << /XObject << /Im0 "
                    + (n + 2) + " 0 R >> >> /Contents " + (n + 1) + " 0 R >>\nendobj\n");
            offsets.add(pdf.size());
            // /Length is the content's byte count, which equals its character count in US-ASCII.
            write(pdf, (n + 1) + " 0 obj\n<< /Length " + content.length + " >>\nstream\n");
            pdf.write(content);
            write(pdf, "\nendstream\nendobj\n");
            offsets.add(pdf.size());
            write(pdf, (n + 2) + " 0 obj\n<< /Type /XObject /Subtype /Image /Width " + w + " /Height " + h
                    + " /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /FlateDecode /Length " + image.length + " >>\nstream\n");
            pdf.write(image);
            write(pdf, "\nendstream\nendobj\n");
        }
        // Byte position of the table itself, written after startxref so readers can find it.
        int xref = pdf.size();
        // Entry 0 is the required head of the free list with generation 65535; the table has one
        // more entry than there are objects.
        StringBuilder table = new StringBuilder("xref\n0 " + (objects + 1) + "\n0000000000 65535 f \n");
        for (int offset : offsets) {
            // Every entry must be exactly 20 bytes: ten-digit offset, space, five-digit
            // generation, space, n, space, newline.
            table.append(String.format("%010d 00000 n \n", offset));
        }
        table.append("trailer\n<< /Size ").append(objects + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        write(pdf, table.toString());
        // The whole file is built in memory so offsets are known, then copied to the caller's
        // stream in one go.
        pdf.writeTo(out);
    }

    private static byte[] rgbOverWhite(Bitmap page) throws IOException {
        int w = page.getWidth();
        int h = page.getHeight();
        int[] pixels = new int[w * h];
        page.getPixels(pixels, 0, w, 0, 0, w, h);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DeflaterOutputStream deflate = new DeflaterOutputStream(bytes)) {
            for (int p : pixels) {
                // Unsigned shift, so alpha is 0-255 even when the top bit is set.
                int a = p >>> 24;
                // Shifts 16, 8, 0 give red, green, blue, the byte order DeviceRGB expects.
                for (int shift = 16; shift >= 0; shift -= 8) {
                    int c = p >> shift & 0xFF;
                    // Blends over white: alpha 0 gives 255, alpha 255 keeps the colour, and green
                    // 0 at alpha 128 gives (0 + 255 * 127) / 255 = 127.
                    deflate.write((c * a + 255 * (255 - a)) / 255);
                }
            }
        }
        return bytes.toByteArray();
    }

    private static void write(ByteArrayOutputStream out, String text) {
        // US-ASCII keeps one byte per character, so pdf.size() offsets match what readers count.
        byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
        out.write(bytes, 0, bytes.length);
    }
}
