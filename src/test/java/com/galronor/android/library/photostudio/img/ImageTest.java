/*
 * Tests the image pipeline on generated pictures. photo draws two- or four-colour test bitmaps,
 * save writes them to temporary PNG or JPEG files, tagged sets one EXIF attribute, and assertNear
 * allows for JPEG loss. The tests cover composing a card front, the crop filter, EXIF orientation
 * in image info and thumbnails, drawing a region at an angle, a failed save, fill-in thumbnails,
 * rotation by tag versus by pixels together with BitmapMemory counting, and the Exif2 date round
 * trip.
 */
package com.galronor.android.library.photostudio.img;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.ExifInterface;

import com.galronor.android.library.photostudio.cards.CardFrames;
import com.galronor.android.library.photostudio.cards.CardStorage;
import com.galronor.android.library.photostudio.cards.Postcard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
public class ImageTest {
    /** A w x h photo, its left half red and its right half blue, or its quadrants in four colours */
    public static Bitmap photo(int w, int h, int... colours) {
        Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bm);
        Paint paint = new Paint();
        // Quadrant i lies in column i % 2 and row i / 2, and the default colours make the left
        // half red and the right half blue. For example, with w 400, i = 1 spans x 200 to 400.
        int[] c = colours.length == 4 ? colours : new int[]{Color.RED, Color.BLUE, Color.RED, Color.BLUE};
        for (int i = 0; i < 4; i++) {
            paint.setColor(c[i]);
            // Dividing by 2f keeps the edges fractional, so an odd size such as w 5 meets at 2.5
            // without a gap.
            canvas.drawRect(i % 2 * w / 2f, i / 2 * h / 2f, (i % 2 + 1) * w / 2f, (i / 2 + 1) * h / 2f, paint);
        }
        return bm;
    }

    public static File save(Bitmap bm, Bitmap.CompressFormat format) throws Exception {
        File f = File.createTempFile("photo", format == Bitmap.CompressFormat.PNG ? ".png" : ".jpg");
        f.deleteOnExit();
        try (OutputStream out = new FileOutputStream(f)) {
            // Quality 95 applies only to JPEG; PNG is lossless and ignores it.
            bm.compress(format, 95, out);
        }
        return f;
    }

    /** The file, with its EXIF tag set to the value */
    private static File tagged(File f, String tag, String value) throws Exception {
        ExifInterface exif = new ExifInterface(f.getPath());
        exif.setAttribute(tag, value);
        exif.saveAttributes();
        return f;
    }

    /** Whether the pixel is near the colour, as a JPEG keeps it */
    public static void assertNear(int expected, int actual) {
        // The sum of the red, green and blue differences, ignoring alpha, must stay under 40. For
        // example, red against (250, 10, 10) gives 5 + 10 + 10 = 25, which passes.
        int d = Math.abs(Color.red(expected) - Color.red(actual)) + Math.abs(Color.green(expected) - Color.green(actual))
                + Math.abs(Color.blue(expected) - Color.blue(actual));
        assertTrue(Integer.toHexString(expected) + " vs " + Integer.toHexString(actual), d < 40);
    }

    @Test
    public void cardFrontPutsThePhotoInTheWindowUnderTheFrame() throws Exception {
        CardStorage storage = CardStorage.getInstance();
        try {
            CardFrames.CardFrame frame = CardFrames.FRAME_WHITE1;
            Postcard card = storage.createCard(photo(400, 300), frame);
            Bitmap front = BitmapFactory.decodeFile(card.imagePath);
            // The front is always 1748 x 1240, whatever the photo's size.
            assertEquals(1748, front.getWidth());
            assertEquals(1240, front.getHeight());
            // Samples sit 5 px inside the window's edges, 20 px either side of its vertical middle
            // to avoid the blur at the red/blue boundary, and 10 px outside the window, where the
            // frame is white.
            int midY = frame.y + frame.height / 2;
            assertNear(Color.RED, front.getPixel(frame.x + 5, midY));
            assertNear(Color.RED, front.getPixel(frame.x + frame.width / 2 - 20, frame.y + 5));
            assertNear(Color.BLUE, front.getPixel(frame.x + frame.width / 2 + 20, frame.y + frame.height - 5));
            assertNear(Color.BLUE, front.getPixel(frame.x + frame.width - 5, midY));
            assertNear(Color.WHITE, front.getPixel(frame.x - 10, midY));
            assertNear(Color.WHITE, front.getPixel(1748 - 10, 1240 - 10));
        } finally {
            storage.close();
        }
    }

    @Test
    public void cropFilterCutsTheFramedPartOfTheImage() throws Exception {
        File f = save(photo(200, 100, Color.RED, Color.GREEN, Color.BLUE, Color.WHITE), Bitmap.CompressFormat.PNG);
        Image image = new Image();
        image.loadFromFile(f.getPath());
        FilterCrop crop = new FilterCrop();
        // Framed in a view at half size: 50,25 and 50x25 there are 100,50 and 100x50 in the image
        crop.setParams(25, 12, 50, 25, 0, 0.5f);
        image.setFilter(crop);
        Bitmap result = image.getFilterResult();
        // The result is the middle 100 x 50 of the 200 x 100 picture, so each quadrant shows in
        // its own corner: result (10, 10) is image (60, 35), red, and (90, 45) is (140, 70),
        // white.
        assertEquals(100, result.getWidth());
        assertEquals(50, result.getHeight());
        // Exact equality works because the source is a lossless PNG.
        assertEquals(Color.RED, result.getPixel(10, 10));
        assertEquals(Color.GREEN, result.getPixel(90, 10));
        assertEquals(Color.BLUE, result.getPixel(10, 45));
        assertEquals(Color.WHITE, result.getPixel(90, 45));
        // Filtering leaves the source dimensions unchanged.
        assertEquals(200, image.mWidth);
    }

    @Test
    public void exifOrientationTurnsInfoAndThumbnail() throws Exception {
        // Stored 400x200, red left and blue right; orientation 6 shows it turned a quarter clockwise
        File f = tagged(save(photo(400, 200), Bitmap.CompressFormat.JPEG), ExifInterface.TAG_ORIENTATION, "6");

        ImageInfo info = ImageFactory.getInfo(f.getPath());
        // The info reports the displayed size, with width and height swapped by orientation 6.
        assertEquals(200, info.mWidth);
        assertEquals(400, info.mHeight);
        assertEquals("image/jpeg", info.mMimeType);
        assertEquals(6, info.mExif.mOrientation);

        Bitmap thumb = ThumbFactory.loadBestFitIn(f.getPath(), 100, 50);
        // The thumbnail has the displayed portrait shape, 50 x 100. The turn puts the left red
        // half on top and the blue half below it.
        assertEquals(50, thumb.getWidth());
        assertEquals(100, thumb.getHeight());
        assertNear(Color.RED, thumb.getPixel(25, 10));
        assertNear(Color.BLUE, thumb.getPixel(25, 90));

        // A JPEG without EXIF has no orientation to turn by
        assertNull(ImageFactory.getInfo(save(photo(40, 20), Bitmap.CompressFormat.JPEG).getPath()).mExif);
    }

    @Test
    public void regionIsRedrawnForANewAngleAndAFailedSaveIsReported() throws Exception {
        Image image = new Image();
        image.loadFromFile(save(photo(200, 100), Bitmap.CompressFormat.PNG).getPath());
        Bitmap bm = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        // At scale 1 and angle 0, the region 0,0 100 x 100 covers the red left half of the 200 x
        // 100 picture.
        assertTrue(image.getScaledRegion(bm, 0, 0, 100, 100, 1f, 0));
        assertEquals(Color.RED, bm.getPixel(50, 50));
        // Half a turn about the corner takes the picture out of the region
        assertTrue(image.getScaledRegion(bm, 0, 0, 100, 100, 1f, 180));
        // The call still returns true, and the centre pixel that was red is now 0, fully
        // transparent, so the region is cleared before drawing.
        assertEquals(0, bm.getPixel(50, 50));

        image.loadFromFile(save(photo(200, 100), Bitmap.CompressFormat.JPEG).getPath());
        try {
            // The target path lies inside an ordinary file, so no file can be written there, and
            // save must throw ZImgException.
            image.save(new File(save(photo(2, 2), Bitmap.CompressFormat.PNG), "no folder.jpg").getPath(), 90);
            fail("saved into a file");
        } catch (ZImgException e) {
            // expected
        }
    }

    @Test
    public void fillInCropsTheMiddleOfThePicture() throws Exception {
        // 300x100, red to x 150 and blue after: the middle 100x100 is half red, half blue
        Bitmap thumb = ThumbFactory.loadFillIn(save(photo(300, 100), Bitmap.CompressFormat.PNG).getPath(), 100, 100);
        assertEquals(100, thumb.getWidth());
        assertEquals(100, thumb.getHeight());
        // Exact colours are expected because a PNG source has no compression loss.
        assertEquals(Color.RED, thumb.getPixel(25, 50));
        assertEquals(Color.BLUE, thumb.getPixel(75, 50));
    }

    @Test
    public void rotate90TurnsAJpegByItsTagOrAMirroredOneByItsPixels() throws Exception {
        // The live count is read before the calls and compared afterwards, with DEBUG on, to show
        // that rotate90 releases every bitmap it counts.
        int live = ReflectionHelpers.getStaticField(BitmapMemory.class, "mMemoryCount");
        BitmapMemory.DEBUG = true;
        try {
            File plain = save(photo(40, 20), Bitmap.CompressFormat.JPEG);
            ImageFactory.rotate90(plain.getPath());
            // A plain JPEG is turned by writing orientation 6 rather than by moving its pixels.
            assertEquals(6, ImageFactory.getInfo(plain.getPath()).mExif.mOrientation);

            // Mirrored, it shows blue left of red; a quarter turn clockwise puts blue above red
            File mirrored = tagged(save(photo(40, 20), Bitmap.CompressFormat.JPEG), ExifInterface.TAG_ORIENTATION, "2");
            ImageFactory.rotate90(mirrored.getPath());
            Bitmap turned = BitmapFactory.decodeFile(mirrored.getPath());
            // The mirrored file has its pixels turned, so the 40 x 20 image is now 20 wide.
            assertEquals(20, turned.getWidth());
            assertNear(Color.BLUE, turned.getPixel(10, 5));
            assertNear(Color.RED, turned.getPixel(10, 35));
            assertEquals(live, (int) ReflectionHelpers.getStaticField(BitmapMemory.class, "mMemoryCount"));
        } finally {
            // DEBUG is static, so it is reset even when an assertion fails.
            BitmapMemory.DEBUG = false;
        }
    }

    @Test
    public void exif2SavesTheRawDateThatItLoaded() throws Exception {
        File f = tagged(save(photo(40, 20), Bitmap.CompressFormat.JPEG), ExifInterface.TAG_DATETIME, "2011:07:12 09:00:54");
        Exif2 exif2 = new Exif2();
        exif2.load(f.getPath());
        // mDatetime uses dashes in the date part, while save writes back the colon form that was
        // loaded.
        assertEquals("2011-07-12 09:00:54", exif2.mDatetime);
        File copy = save(photo(40, 20), Bitmap.CompressFormat.JPEG);
        exif2.save(copy.getPath());
        assertEquals("2011:07:12 09:00:54", new ExifInterface(copy.getPath()).getAttribute(ExifInterface.TAG_DATETIME));
    }
}
