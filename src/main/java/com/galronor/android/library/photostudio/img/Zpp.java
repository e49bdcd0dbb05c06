/*
 * Declares native image operations on Android Bitmaps and loads their library when the class is
 * first initialized, so the first call to any method runs System.loadLibrary. If loading fails,
 * that error surfaces on first use and later uses of the class fail as well. Most methods read a
 * region of src and write a region of dst. A few take no destination bitmap and pass arrays
 * instead, and the Blend methods add a third bitmap. Java does no checking of offsets, strides or
 * sizes here, so every bound rests on the caller and the native code.
 */
package com.galronor.android.library.photostudio.img;

import android.graphics.Bitmap;

/**
 * JNI bindings, all native, to the library zpp (src/main/c), which the class loads. Only copy,
 * downSample, upSample and findFrameArea are in it; the others throw UnsatisfiedLinkError. Renaming
 * the class, its package or a method changes the expected symbol names and breaks the link. The
 * callers pass each region as a byte offset (rowBytes * y + 4 * x) and the byte stride of its rows,
 * then its width and height in pixels.
 */
class Zpp {
    static { System.loadLibrary("zpp"); }

    // === BLUR ===
    public static native int boxFilter(Bitmap src, int srcOffset, int srcStride, Bitmap dst, int dstOffset, int dstStride, int width, int height, float scale);
    
    // === ADJUST ===
    public static native int curves(Bitmap src, int srcOffset, int srcStride, Bitmap dst, int dstOffset, int dstStride, int width, int height, int[] cIn);
    /**
     * contrast, hue, saturation, brightness and exposure share one signature with a single float
     * after the region, like boxFilter; only the method name selects the native entry.
     */
    public static native int contrast(Bitmap src, int srcOffset, int srcStride, Bitmap dst, int dstOffset, int dstStride, int width, int height, float scale);
    public static native int hue(Bitmap src, int srcOffset, int srcStride, Bitmap dst, int dstOffset, int dstStride, int width, int height, float scale);
    public static native int saturation(Bitmap src, int srcOffset, int srcStride, Bitmap dst, int dstOffset, int dstStride, int width, int height, float scale);
    public static native int brightness(Bitmap src, int srcOffset, int srcStride, Bitmap dst, int dstOffset, int dstStride, int width, int height, float scale);
    public static native int exposure(Bitmap src, int srcOffset, int srcStride, Bitmap dst, int dstOffset, int dstStride, int width, int height, float scale);
    
    // === ASSIST (sharpen) ===
    public static native int unsharpMask(Bitmap src, int srcOffset, int srcStride, Bitmap dst, int dstOffset, int dstStride, int width, int height, float srcSx, float dstSx, float ta8, float mask, float sharpen);
    /**
     * JNI short names carry no parameter types, so changing this float list on one side only still
     * links, and the native code then reads the wrong arguments.
     */
    public static native int clarity(Bitmap src, int srcOffset, int srcStride, Bitmap dst, int dstOffset, int dstStride, int width, int height, float radius, float power, float ta5, float ta6, float ta7);
    /**
     * sharpen takes the same srcSx and dstSx pair as unsharpMask, followed by three more floats,
     * all passed by position.
     */
    public static native int sharpen(Bitmap src, int srcOffset, int srcStride, Bitmap dst, int dstOffset, int dstStride, int width, int height, float srcSx, float dstSx, float ta9, float ta10, float ta11);
    
    // === COLOR ===
    public static native int normalize(Bitmap src, int srcOffset, int srcStride, Bitmap dst, int dstOffset, int dstStride, int width, int height, float blacks, float midtones, float whites, float exposure);
    public static native int vibrance(Bitmap src, int srcOffset, int srcStride, Bitmap dst, int dstOffset, int dstStride, int width, int height, float scale);
    public static native int temperature(Bitmap src, int srcOffset, int srcStride, Bitmap dst, int dstOffset, int dstStride, int width, int height, float tem, float temLight, float temShadows, float midtones);
    /**
     * Two int arrays and four floats are interleaved here; the compiler cannot catch swapped
     * arrays or swapped floats, since their types match.
     */
    public static native int shadowsLights(Bitmap src, int srcOffset, int srcStride, Bitmap dst, int dstOffset, int dstStride, int width, int height, int[] sl, float width0, int[] sl2, float width1, float a2, float a3);
    /**
     * Twelve float coefficients are passed by position in groups named r, g, b and a for indices 0
     * to 2; callers must keep that exact order.
     */
    public static native int mixChannels(Bitmap src, int srcOffset, int srcStride, Bitmap dst, int dstOffset, int dstStride, int width, int height, float r0, float g0, float b0, float a0, float r1, float g1, float b1, float a1, float r2, float g2, float b2, float a2);
    /**
     * vignette mixes three floats with two trailing ints; an int passed where a float is declared
     * widens silently, so argument order needs care.
     */
    public static native int vignette(Bitmap src, int srcOffset, int srcStride, Bitmap dst, int dstOffset, int dstStride, int width, int height, float strength, float from, float softness, int height0, int height1);
    
    // === BURN (== GRAYSCALE) ===
    public static native int grayscale(Bitmap src, int srcOffset, int srcStride, Bitmap dst, int dstOffset, int dstStride, int width, int height, float wr, float wg, float wb);
    /**
     * grayscaleEx repeats grayscale's wr, wg and wb weights and appends two more floats.
     */
    public static native int grayscaleEx(Bitmap src, int srcOffset, int srcStride, Bitmap dst, int dstOffset, int dstStride, int width, int height, float wr, float wg, float wb, float a0, float a1);    
    /**
     * tiltShift takes seven floats and two trailing ints; tiltShiftBlend below takes a different
     * list, so the two cannot be swapped at a call site.
     */
    public static native int tiltShift(Bitmap src, int srcOffset, int srcStride, Bitmap dst, int dstOffset, int dstStride, int width, int height, float height0, float height1, float width0, float width1, float from, float to, float color, int width2, int width3);
    
    // === FILTER ===
    public static native int circleBlur(Bitmap src, int srcOffset, int srcStride, Bitmap dst, int dstOffset, int dstStride, int width, int height, float width0, float width1, float x, float y, float a0, int a1, int a2);    
    
    // === FRAME ===
    public static native int frameSimple(Bitmap src, int srcOffset, int srcStride, Bitmap dst, int dstOffset, int dstStride, int width, int height, float thickness, int red, int green, int blue, int orientation/*OFF*/, int a8, int a9, int a10, int a11);
    /**
     * frameSimple, frameRounded, frameEllipse and frameComplex have identical parameter lists, so
     * a caller can switch the frame kind by method name alone.
     */
    public static native int frameRounded(Bitmap src, int srcOffset, int srcStride, Bitmap dst, int dstOffset, int dstStride, int width, int height, float thickness, int red, int green, int blue, int orientation/*OFF*/, int a8, int a9, int a10, int a11);    
    public static native int frameEllipse(Bitmap src, int srcOffset, int srcStride, Bitmap dst, int dstOffset, int dstStride, int width, int height, float thickness, int red, int green, int blue, int orientation/*OFF*/, int a8, int a9, int a10, int a11);    
    public static native int frameComplex(Bitmap src, int srcOffset, int srcStride, Bitmap dst, int dstOffset, int dstStride, int width, int height, float thickness, int red, int green, int blue, int orientation/*OFF*/, int a8, int a9, int a10, int a11);    
    /**
     * frameGradient keeps the thickness and orientation positions but passes gradientWidth,
     * colorFrom and colorTo where the other frames pass red, green and blue.
     */
    public static native int frameGradient(Bitmap src, int srcOffset, int srcStride, Bitmap dst, int dstOffset, int dstStride, int width, int height, float thickness, int gradientWidth, int colorFrom, int colorTo, int orientation, int width0, int width1, int width2, int width3);
    /**
     * findFrameArea takes no destination bitmap; besides its int return, tst is the only array
     * handed in.
     */
    public static native int findFrameArea(Bitmap src, int srcOffset, int srcStride, int width, int height, int[] tst);

    // === SORTOF ===
    public static native int histogram(Bitmap src, int srcOffset, int srcStride, int width, int height, int[] red, int[] green, int[] blue, int[] luma);
    /**
     * findMinMax passes a float array, unlike histogram's int arrays, so any values it stores
     * there are floats.
     */
    public static native int findMinMax(Bitmap src, int srcOffset, int srcStride, int width, int height, float[] redMinMax);
    /**
     * lut takes one int table and lutRGB takes four, named for red, green, blue and luma; table
     * lengths are not checked in Java.
     */
    public static native int lut(Bitmap src, int srcOffset, int srcStride, Bitmap dst, int dstOffset, int dstStride, int width, int height, int[] dataLut);
    public static native int lutRGB(Bitmap src, int srcOffset, int srcStride, Bitmap dst, int dstOffset, int dstStride, int width, int height, int[] redLut, int[] greenLut, int[] blueLut, int[] lumaLut);
    
    // === OPS ===
    public static native int copy(Bitmap src, int srcOffset, int srcStride, Bitmap dst, int dstOffset, int dstStride, int width, int height);
    /**
     * transpose, the flips, transverse and rotate180 get one width and height pair, while rotate90
     * and rotate270 name theirs srcWidth and srcHeight; none of them is passed dst dimensions.
     */
    public static native int transpose(Bitmap src, int srcOffset, int srcStride, Bitmap dst, int dstOffset, int dstStride, int width, int height);
    public static native int flipVertical(Bitmap src, int srcOffset, int srcStride, Bitmap dst, int dstOffset, int dstStride, int width, int height);
    public static native int transverse(Bitmap src, int srcOffset, int srcStride, Bitmap dst, int dstOffset, int dstStride, int width, int height);
    public static native int flipHorizontal(Bitmap src, int srcOffset, int srcStride, Bitmap dst, int dstOffset, int dstStride, int width, int height);
    public static native int rotate90(Bitmap src, int srcOffset, int srcStride, Bitmap dst, int dstOffset, int dstStride, int srcWidth, int srcHeight);
    public static native int rotate180(Bitmap src, int srcOffset, int srcStride, Bitmap dst, int dstOffset, int dstStride, int width, int height);
    public static native int rotate270(Bitmap src, int srcOffset, int srcStride, Bitmap dst, int dstOffset, int dstStride, int srcWidth, int srcHeight);
    /**
     * downSample and upSample take full src and dst dimensions and no scale argument, unlike the
     * region operations above, which share one width and height.
     */
    public static native int downSample(Bitmap src, int srcOffset, int srcStride, int srcWidth, int srcHeight, Bitmap dst, int dstOffset, int dstStride, int dstWidth, int dstHeight);
    public static native int upSample(Bitmap src, int srcOffset, int srcStride, int srcWidth, int srcHeight, Bitmap dst, int dstOffset, int dstStride, int dstWidth, int dstHeight);
    /**
     * regionRotate uses the same two-size layout as downSample and adds an integer centerX and
     * centerY and a float angle.
     */
    public static native int regionRotate(Bitmap src, int srcOffset, int srcStride, int srcWidth, int srcHeight, Bitmap dst, int dstOffset, int dstStride, int dstWidth, int dstHeight, int centerX, int centerY, float angle);
    
    // === NEW ===
    public static native int tiltShiftBlend(Bitmap src, int srcOffset, int srcStride, Bitmap dst, int dstOffset, int dstStride, Bitmap dblend, int blendWidth, int blendHeight, int width0, int width1, float height0, float height1, float width2, float width3, float height2, float height3, int width4, int width5);    
    /**
     * The Blend variants pass dblend with only a width and height and no offset or stride, so the
     * offset-and-stride arithmetic used for src and dst does not apply to it on the Java side.
     */
    public static native int circleBlurBlend(Bitmap src, int srcOffset, int srcStride, Bitmap dst, int dstOffset, int dstStride, Bitmap dblend, int blendWidth, int blendHeight, int x0, int y0, float width0, float width1, float a0, float a1, int a2, int a3);
}
