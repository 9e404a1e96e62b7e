/*
 * Holds a rendered text bitmap's size, baseline and pixel bytes.
 */
package com.selrarix.font;

class SystemFontBitmap
{
    public float baseline = 0.0f;
    public int   width    = 0;
    public int   height   = 0;
    public byte[]  data   = null;
};
