/*
 * Drives ZoomWorker through loading a photo, zooming it for a view, drawing it and building a
 * postcard from a crop. It also covers the same requests on a file that cannot be decoded. Each
 * request takes a main-looper Handler, and the worker posts one reply per request whose what
 * identifies the request and whose arg1 is 0 on success and 1 on failure. Replies are collected in
 * order and consumed one by one by reply(), which runs the main looper until one arrives.
 * CardStorage is closed in a finally block so a failing assertion still releases it.
 */
package com.galronor.android.library.photostudio.io;

import static com.galronor.android.library.photostudio.img.ImageTest.assertNear;
import static com.galronor.android.library.photostudio.img.ImageTest.photo;
import static com.galronor.android.library.photostudio.img.ImageTest.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.galronor.android.library.common.xcpt.ZException;
import com.galronor.android.library.photostudio.cards.CardFrames;
import com.galronor.android.library.photostudio.cards.CardStorage;
import com.galronor.android.library.photostudio.cards.Postcard;
import com.galronor.android.library.photostudio.img.FilterCrop;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ZoomWorkerTest {
    /**
     * Copies are kept because the looper recycles a Message once its handler returns.
     */
    private final List<Message> replies = new ArrayList<>();
    private Handler handler;

    @Before
    public void init() {
        handler = new Handler(Looper.getMainLooper(), msg -> replies.add(Message.obtain(msg)));
    }

    /** The worker's reply, which must be the next one */
    private Message reply(int what) throws InterruptedException {
        // The loop polls for about 20 seconds in 10 ms steps, idling the main looper each time so
        // replies posted from the worker's thread are dispatched.
        for (int i = 0; i < 2000 && replies.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (replies.isEmpty())
            fail("no reply " + what);
        Message msg = replies.remove(0);
        assertEquals(what, msg.what);
        return msg;
    }

    @Test
    public void loadsZoomsAndMakesACard() throws Exception {
        ZoomWorker worker = new ZoomWorker();
        FileData file = FileData.fromPath(save(photo(300, 200), Bitmap.CompressFormat.PNG).getPath());
        assertNull(worker.getSize());
        worker.requestLoad(file, handler);
        // The load reply carries the photo's width in obj, and getSize then gives the height.
        Message loaded = reply(1024);
        assertEquals(0, loaded.arg1);
        assertEquals(300, loaded.obj);
        assertEquals(200, (int) worker.getSize().second);

        // A 150 wide thumbnail at 1:1, moved 50 left: the view's 100x100 shows full x 100 to 300
        Matrix view = new Matrix();
        view.setTranslate(-50, 0);
        worker.requestZoom(view, 150, 100, 100, 0, handler);
        // The matrix is reset right after the request, so the later draws show what the worker
        // took when the request was made.
        view.reset();
        assertEquals(0, reply(1026).arg1);
        Bitmap screen = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        // Drawing for a newly built FileData on the same path with an untransformed view leaves
        // the pixel at 0, so nothing was drawn there.
        worker.draw(FileData.fromPath(file.getLocalPath()), new Canvas(screen), view);
        assertEquals(0, screen.getPixel(10, 50));
        view.setTranslate(-50, 0);
        worker.draw(file, new Canvas(screen), view);
        assertEquals(Color.RED, screen.getPixel(20, 50));
        assertEquals(Color.BLUE, screen.getPixel(30, 50));

        // The framed crop, left half of the view at half size, is the left third of the photo
        FilterCrop crop = new FilterCrop();
        // The crop covers the left 50x100 of the view at scale 0.5. That maps to the left third of
        // the 300-pixel photo.
        crop.setParams(0, 0, 50, 100, 0, 0.5f);
        worker.setFilter(crop);
        CardStorage storage = CardStorage.getInstance();
        try {
            worker.requestCard(storage, CardFrames.FRAME_EMPTY, null, handler);
            Message made = reply(1028);
            assertEquals(0, made.arg1);
            Bitmap front = BitmapFactory.decodeFile(((Postcard) made.obj).imagePath);
            // The card front is 1748 pixels wide. Red near both its left and right edges shows the
            // crop was stretched across the whole front.
            assertEquals(1748, front.getWidth());
            assertNear(Color.RED, front.getPixel(100, 620));
            assertNear(Color.RED, front.getPixel(1648, 620));
            // Exactly one card is left unfinished in storage by the request.
            assertEquals(1, storage.getUnfinishedCards().length);
        } finally {
            storage.close();
        }
    }

    @Test
    public void withoutAPictureNothingIsMade() throws Exception {
        ZoomWorker worker = new ZoomWorker();
        // An empty temporary file cannot be decoded, so loading fails with status 1 and leaves no
        // size.
        File notImage = File.createTempFile("photo", ".jpg");
        notImage.deleteOnExit();
        worker.requestLoad(FileData.fromPath(notImage.getPath()), handler);
        assertEquals(1, reply(1024).arg1);
        assertNull(worker.getSize());
        try {
            // Setting a filter with no picture loaded throws ZException.
            worker.setFilter(new FilterCrop());
            fail("no picture to filter");
        } catch (ZException e) {
            // expected
        }
        CardStorage storage = CardStorage.getInstance();
        try {
            worker.requestCard(storage, CardFrames.FRAME_BLACK1, null, handler);
            Message made = reply(1028);
            // The card request also fails: obj holds the ZException and no card is stored.
            assertEquals(1, made.arg1);
            assertTrue(made.obj instanceof ZException);
            assertEquals(0, storage.getUnfinishedCards().length);
        } finally {
            storage.close();
        }
    }
}
