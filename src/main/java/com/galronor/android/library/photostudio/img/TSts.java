/*
 * Decodes an int status packed as two signed 16-bit halves; success depends only on the low half
 * being non-negative, so 0 succeeds.
 */
package com.galronor.android.library.photostudio.img;

public class TSts
{
    static boolean succeeded(int sts)
    {
        return low(sts) >= 0;
    }

    static boolean failed(int sts)
    {
        return low(sts) < 0;
    }

    static int high(int sts)
    {
        return (short) (sts >> 16);
    }

    static int low(int sts)
    {
        return (short) (sts & 0xffff);
    }

    static int ok()
    {
        return 0;
    }
}
