/*
 * Checks that SystemFont.drawText renders a string into a SystemFontBitmap whose size, baseline
 * and RGBA bytes agree with Android's own TextPaint and Bitmap. Each assertion compares a drawText
 * result with a value that the platform measures or renders directly. The third argument decides
 * whether a requested width is kept. A size too small for the text is raised to a 4 by 4 minimum.
 */
package com.selrarix.font;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.text.TextPaint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Native graphics makes TextPaint measurement and bitmap pixels come from real rendering, which
 * the width and baseline comparisons depend on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SystemFontTest
{
    private static final int WHITE = 0xFFFFFFFF;
    private static final int BACKGROUND = 0xFF112233;

    @Test
    public void drawsTextIntoABitmapOfItsSize()
    {
        // A requested size of 0 by 0 with the flag false lets the bitmap take the text's own size.
        SystemFontBitmap own = SystemFont.drawText(0, 0, false, 0, 20, WHITE, BACKGROUND, "Hello world, this is long");
        assertTrue(own.width >= 4 && own.height >= 4);
        // Each pixel takes four bytes, so the array length is width times height times 4.
        assertEquals(own.width * own.height * 4, own.data.length);
        TextPaint paint = new TextPaint();
        paint.setTextSize(20);
        // The baseline sits at the font's ascent below the top edge.
        assertEquals(-paint.ascent(), own.baseline, 0f);

        // With the flag true, a width 30 wider than the text is kept as requested.
        SystemFontBitmap fixed = SystemFont.drawText(own.width + 30, 0, true, 1, 20, WHITE, BACKGROUND, "Hello world, this is long");
        assertEquals(own.width + 30, fixed.width);
        // With the flag false, a requested width of 1 is ignored and the text's own width is used.
        SystemFontBitmap free = SystemFont.drawText(1, 0, false, 2, 20, WHITE, BACKGROUND, "Hello world, this is long");
        assertEquals(own.width, free.width);
        // A 1 by 1 request with the flag true still comes back as 4 by 4.
        SystemFontBitmap tiny = SystemFont.drawText(1, 1, true, 3, 20, WHITE, BACKGROUND, "Hello");
        assertEquals(4, tiny.width);
        assertEquals(4, tiny.height);

        // A fractional text width is rounded up, so the text stays on one line.
        SystemFontBitmap zeus = SystemFont.drawText(0, 0, false, 0, 30, WHITE, BACKGROUND, "Zeus");
        paint.setTextSize(30);
        assertEquals((int)Math.ceil(paint.measureText("Zeus")), zeus.width);
        // "Z" and "Zeus" give the same height, so the height does not depend on how many glyphs
        // the string holds.
        assertEquals(SystemFont.drawText(0, 0, false, 0, 30, WHITE, BACKGROUND, "Z").height, zeus.height);
    }

    @Test
    public void fillsTheBackgroundColour()
    {
        // A single space at a fixed width of 8 draws no visible glyph, so every pixel must be
        // background.
        SystemFontBitmap blank = SystemFont.drawText(8, 0, true, 0, 20, WHITE, BACKGROUND, " ");
        // The expected bytes come from a 1 by 1 bitmap that Android fills itself, so they are in
        // the same byte order that copyPixelsToBuffer produces.
        Bitmap background = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        background.eraseColor(BACKGROUND);
        ByteBuffer pixelBytes = ByteBuffer.allocate(4);
        background.copyPixelsToBuffer(pixelBytes);
        byte[] pixel = pixelBytes.array();
        for (int i = 0; i < blank.data.length; i += 4)
            assertArrayEquals(pixel, Arrays.copyOfRange(blank.data, i, i + 4));
    }
}
