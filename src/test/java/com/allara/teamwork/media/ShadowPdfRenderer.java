/*
 * Robolectric shadow for PdfRenderer. The constructor reads the whole descriptor, rejects input
 * that does not start with %PDF-, and counts page objects. openPage builds a Page through its
 * hidden constructor, and ShadowPage handles that Page, so no native handle is ever needed.
 */
package com.allara.teamwork.media;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Test support: the framework's PdfRenderer draws through a native engine that the test host does
 * not have. This one reads the document's page objects ("/Type /Page") for the page count and
 * draws nothing; a file that is no PDF fails as the real one does.
 */
@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {

    /**
     * The lookahead rejects any following word character, so "/Type /Pages" (the page tree) is not
     * counted, while "/Type/Page>>" is counted.
     */
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![s\\w])");

    @RealObject
    private PdfRenderer realRenderer;
    private int pageCount;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        byte[] data;
        try (FileInputStream in = new FileInputStream(input.getFileDescriptor())) {
            data = in.readAllBytes();
        }
        // ISO-8859-1 maps every byte to one char, so binary streams decode without errors.
        String text = new String(data, StandardCharsets.ISO_8859_1);
        if (!text.startsWith("%PDF-")) {
            throw new IOException("not a PDF document");
        }
        Matcher matcher = PAGE.matcher(text);
        while (matcher.find()) {
            // One count per match; a PDF with no page objects reports 0 pages.
            pageCount++;
        }
    }

    @Implementation
    protected int getPageCount() {
        return pageCount;
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        // The index is not checked against pageCount, and the Page built here goes through
        // ShadowPage's empty constructor.
        return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ReflectionHelpers.ClassParameter.from(PdfRenderer.class, realRenderer),
                ReflectionHelpers.ClassParameter.from(int.class, index));
    }

    @Implementation
    protected void close() {
    }

    @Implements(PdfRenderer.Page.class)
    public static class ShadowPage {

        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
        }

        @Implementation
        protected int getWidth() {
            // Every page reports 612 by 792, whatever its index.
            return 612;
        }

        @Implementation
        protected int getHeight() {
            return 792;
        }

        @Implementation
        protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
        }

        @Implementation
        protected void close() {
        }
    }
}
