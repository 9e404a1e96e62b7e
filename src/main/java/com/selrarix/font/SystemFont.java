/*
 * Renders a string into an ARGB_8888 bitmap using Android's text layout, and returns its pixels as
 * a byte array with its size and baseline. A TextPaint measures the text and a StaticLayout wraps
 * it at the chosen width. The layout is drawn over a filled background, and the bitmap's raw
 * pixels are then copied out.
 */
package com.selrarix.font;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import java.nio.ByteBuffer;

class SystemFont
{
    public static SystemFontBitmap drawText(int a_desiredWidthP, int a_desiredHeightP, boolean fixedWidthP, int a_horizontalAlignmentType, int a_textSize, int a_textColor, int a_BGcolor, String a_text)
    {
        TextPaint paint = new TextPaint();

        paint.setTextSize(a_textSize);
        paint.setAntiAlias(true);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setColor(a_textColor);

        //% Desired width determined by parameter, text length or minimum of 4 pixels

        int desiredWidth = a_desiredWidthP;
        if(a_desiredWidthP <= 0)
        {
            // With no width requested, the text's single-line width is used, rounded up; a
            // measured 57.3 pixels gives 58.
            desiredWidth = Math.max(4, (int)Math.ceil(StaticLayout.getDesiredWidth(a_text, paint)));
        }
        else if(!fixedWidthP)
        {
            // Without a fixed width the request is only a minimum. Asking for 100 with text
            // measuring 150 gives 150; with a fixed width, 100 stays and the layout wraps the
            // text.
            desiredWidth = Math.max(a_desiredWidthP, Math.max(4, (int)Math.ceil(StaticLayout.getDesiredWidth(a_text, paint))));
        }

        //% Setup StaticLayout

        Layout.Alignment alignment = Layout.Alignment.ALIGN_NORMAL;
        // 1 centres, 2 aligns to the opposite edge, and any other value, including 3, keeps normal
        // alignment.
        if(a_horizontalAlignmentType == 1)
            alignment = Layout.Alignment.ALIGN_CENTER;
        else if(a_horizontalAlignmentType == 2)
            alignment = Layout.Alignment.ALIGN_OPPOSITE;

        StaticLayout staticLayout;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            StaticLayout.Builder builder = StaticLayout.Builder.obtain(a_text, 0, a_text.length(), paint, desiredWidth);

            builder.setAlignment(alignment)
                    .setLineSpacing(0.0f, 1.0f)
                    .setIncludePad(false)
                    .setBreakStrategy(Layout.BREAK_STRATEGY_SIMPLE);

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                // Type 3 adds inter-word justification, which exists only from Android O.
                if(a_horizontalAlignmentType == 3)
                    builder.setJustificationMode(Layout.JUSTIFICATION_MODE_INTER_WORD);
                else
                    builder.setJustificationMode(Layout.JUSTIFICATION_MODE_NONE);
            }

            staticLayout = builder.build();
        }
        else
        {
            // Before Android M the older constructor is used, with the same spacing and no
            // padding; justification is not available on this path.
            staticLayout = new StaticLayout(a_text, paint, desiredWidth, alignment, 1.0f, 0.0f, false);
        }

        //% Physical width and height of static layout

        int height = a_desiredHeightP <= 0 || staticLayout.getHeight() < a_desiredHeightP ? staticLayout.getHeight() : a_desiredHeightP;
        // A positive requested height, or a fixed width, caps the bitmap, so larger text is
        // clipped. Neither side is ever below 4 pixels.
        int width = a_desiredWidthP <= 0 || !fixedWidthP || staticLayout.getWidth() < a_desiredWidthP ? staticLayout.getWidth() : a_desiredWidthP;
        height = Math.max(4, height);
        width = Math.max(4, width);

        //% Draw StaticLayout to bitmap
        
        float baseline = -paint.ascent();

        Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);

        // The whole bitmap is filled with the background first, then the text is drawn over it.
        image.eraseColor(a_BGcolor);
        staticLayout.draw(canvas);

        //% Copy pixel colors to ByteBuffer

        int dataSize = width * height * 4;
        ByteBuffer byteBuffer = ByteBuffer.allocate(dataSize);
        // The buffer was sized at 4 bytes per pixel, row after row, so a 10x4 bitmap yields 160
        // bytes.
        image.copyPixelsToBuffer(byteBuffer);

        //% Create and return result struct

        SystemFontBitmap ret = new SystemFontBitmap();
        ret.width      = width;
        ret.height     = height;
        // Ascent is negative above the baseline, so the stored value is a positive distance from
        // the top.
        ret.baseline   = baseline;
        ret.data       = byteBuffer.array();

        return ret;
    }
}
