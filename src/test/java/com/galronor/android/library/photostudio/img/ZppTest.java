/*
 * Checks the Zpp pixel routines (box downsampling, interpolated upsampling, copying and
 * frame-window search) against grey levels worked out by hand on small bitmaps. It also checks
 * that PostcardFactory finds the same window that CardFrames declares for every frame. Every Zpp
 * call names a region by byte offset, row stride and size in pixels, and the helpers here build
 * those offsets from pixel coordinates. A call reports success or failure in a status word that
 * TSts decodes, and the failure cases rely on that word rather than on an exception.
 */
package com.galronor.android.library.photostudio.img;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.galronor.android.library.photostudio.R;
import com.galronor.android.library.photostudio.cards.CardFrames;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ZppTest {
    /** A bitmap of w x h grey pixels whose levels are given row by row */
    static Bitmap grey(int w, int h, int... levels) {
        // ARGB_8888 gives four bytes per pixel, which is what the 4 * x in off assumes.
        Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // Level i goes to column i % w and row i / w. With fewer than w * h levels, the remaining
        // pixels keep the bitmap's initial value.
        for (int i = 0; i < levels.length; i++)
            bm.setPixel(i % w, i / w, Color.rgb(levels[i], levels[i], levels[i]));
        return bm;
    }

    static int[] levels(Bitmap bm, int x, int y, int w, int h) {
        int[] out = new int[w * h];
        for (int i = 0; i < out.length; i++)
            out[i] = Color.blue(bm.getPixel(x + i % w, y + i / w));
        return out;
    }

    static int off(Bitmap bm, int x, int y) {
        // The byte offset of pixel (x, y) is the row stride times y plus four bytes per pixel. For
        // example, if a row is 20 bytes, pixel (1, 2) starts at byte 44.
        return bm.getRowBytes() * y + 4 * x;
    }

    @Test
    public void frameWindowsAgreeWithCardFrames() throws Exception {
        for (CardFrames.CardFrame frame : CardFrames.array) {
            // A frame without an image resource has nothing to scan, so it is skipped.
            if (frame.resId == 0)
                continue;
            PostcardFactory.FrameArea area = PostcardFactory.findFrameArea(frame);
            assertArrayEquals(new int[]{frame.x, frame.y, frame.width, frame.height},
                    new int[]{area.x, area.y, area.width, area.height});
        }
    }

    @Test
    public void resamplesDownUpMixedAndAtEqualSize() {
        // 4x2 down to 2x1: each pixel averages a 2x2 box
        Bitmap src = grey(4, 2, 0, 100, 200, 250, 20, 40, 60, 90);
        Bitmap dst = Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888);
        assertEquals(0, Zpp.downSample(src, 0, src.getRowBytes(), 4, 2, dst, 0, dst.getRowBytes(), 2, 1));
        assertArrayEquals(new int[]{40, 150}, levels(dst, 0, 0, 2, 1));

        // 2 to 4 across: interpolated between centres, the ends held; 3 down to 1 averages
        src = grey(2, 3, 0, 200, 0, 200, 60, 80);
        dst = Bitmap.createBitmap(4, 1, Bitmap.Config.ARGB_8888);
        assertEquals(0, Zpp.upSample(src, 0, src.getRowBytes(), 2, 3, dst, 0, dst.getRowBytes(), 4, 1));
        assertArrayEquals(new int[]{20, 55, 125, 160}, levels(dst, 0, 0, 4, 1));

        // Equal size is an exact copy into the destination's region, nothing else changes
        src = grey(3, 2, 1, 2, 3, 4, 5, 6);
        dst = grey(5, 4);
        dst.eraseColor(Color.RED);
        // The 3x2 source is copied unchanged to (1,2) of a red 5x4 bitmap. The three red probes
        // sit just left of, right of and above that region, proving nothing outside it is written.
        assertEquals(0, Zpp.downSample(src, 0, src.getRowBytes(), 3, 2, dst, off(dst, 1, 2), dst.getRowBytes(), 3, 2));
        assertArrayEquals(new int[]{1, 2, 3, 4, 5, 6}, levels(dst, 1, 2, 3, 2));
        assertEquals(Color.RED, dst.getPixel(0, 2));
        assertEquals(Color.RED, dst.getPixel(4, 3));
        assertEquals(Color.RED, dst.getPixel(1, 1));
        // Starting one pixel in with a 2x2 size reads source columns 1 and 2, which are levels 2,
        // 3, 5 and 6.
        assertEquals(0, Zpp.upSample(src, off(src, 1, 0), src.getRowBytes(), 2, 2, dst, 0, dst.getRowBytes(), 2, 2));
        assertArrayEquals(new int[]{2, 3, 5, 6}, levels(dst, 0, 0, 2, 2));

        // A copy within one bitmap reads the source before it writes
        Bitmap one = grey(4, 1, 10, 20, 30, 40);
        // The source and destination overlap by three pixels, shifted one to the right. The result
        // 10, 10, 20, 30 shows every source pixel is read before it is overwritten; a plain
        // forward pass would give 10, 10, 10, 10.
        assertEquals(0, Zpp.copy(one, 0, one.getRowBytes(), one, off(one, 1, 0), one.getRowBytes(), 3, 1));
        assertArrayEquals(new int[]{10, 10, 20, 30}, levels(one, 0, 0, 4, 1));
    }

    @Test
    public void badArgumentsGiveAFailureCode() {
        Bitmap src = grey(4, 4);
        src.eraseColor(Color.BLACK);
        Bitmap dst = grey(4, 4);
        int stride = src.getRowBytes();
        // The other cases are a zero source width, an RGB_565 source, a result array too short for
        // four values, and an all-black opaque frame.
        int[] statuses = {
                Zpp.copy(src, off(src, 1, 1), stride, dst, 0, stride, 4, 1),   // past the right edge
                Zpp.copy(src, 0, stride, dst, off(dst, 0, 2), stride, 1, 3),   // past the bottom
                Zpp.copy(src, 2, stride, dst, 0, stride, 1, 1),                // not on a pixel
                Zpp.copy(src, 0, 8, dst, 0, stride, 1, 1),                     // not the row stride
                Zpp.copy(src, 0, stride, null, 0, stride, 1, 1),
                Zpp.downSample(src, 0, stride, 0, 4, dst, 0, stride, 2, 2),
                Zpp.upSample(Bitmap.createBitmap(4, 4, Bitmap.Config.RGB_565), 0, 8, 2, 2, dst, 0, stride, 4, 4),
                Zpp.findFrameArea(src, 0, stride, 4, 4, new int[3]),
                Zpp.findFrameArea(src, 0, stride, 4, 4, new int[4]),          // opaque: no window
        };
        for (int sts : statuses)
            assertTrue(Arrays.toString(statuses), TSts.failed(sts));
        assertEquals(-1, TSts.low(statuses[0]));
        try {
            // The factory version turns the failing status into a ZImgException carrying the
            // zx_illegalstate text.
            PostcardFactory.findFrameArea(src);
            fail("an opaque frame has no window");
        } catch (ZImgException e) {
            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.zx_illegalstate), e.getMessage());
        }
    }
}
