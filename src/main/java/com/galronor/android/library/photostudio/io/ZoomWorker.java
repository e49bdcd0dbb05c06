/*
 * Runs image work on one daemon thread that takes requests from a queue, one at a time, and
 * answers each through publishProgress to a handler held only weakly. A load must come first,
 * because zoom, card and setFilter fail with an illegal-state error while mSize is null. The
 * image, its filter flag, the size and the file are changed only under the mImage lock, so a zoom
 * or card request never sees a half-loaded picture. A newer zoom request replaces one still
 * waiting, while load and card requests are never dropped.
 */
package com.galronor.android.library.photostudio.io;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Handler;
import android.util.Pair;

import com.galronor.android.library.common.xcpt.ZException;
import com.galronor.android.library.photostudio.R;
import com.galronor.android.library.photostudio.cards.CardFrames;
import com.galronor.android.library.photostudio.cards.CardStorage;
import com.galronor.android.library.photostudio.cards.Postcard;
import com.galronor.android.library.photostudio.img.BitmapMemory;
import com.galronor.android.library.photostudio.img.Filter;
import com.galronor.android.library.photostudio.img.Image;
import com.galronor.android.library.photostudio.img.ZImgException;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;

/**
 * The picture step's worker: on a thread of its own it loads the picked file at full resolution,
 * renders the zoomed view region into a DoubleBuffer, and crops the picture into a card front.
 * Requests run in order; a new zoom request replaces one still waiting.
 */
public class ZoomWorker extends AsyncWorker implements Runnable {
    /** Replies: load done (obj the full width), zoom done, card done (obj the card) */
    public static final int ZOOM_LOADED = 0x400;
    public static final int ZOOM_DONE = 0x402;
    public static final int ZOOM_CARD = 0x404;

    /**
     * The queue doubles as the monitor the worker thread waits on and post notifies.
     */
    private final ArrayDeque<Runnable> mRequests = new ArrayDeque<>();
    /**
     * The zoom request still waiting in the queue, or null once the thread has taken it or none
     * was posted.
     */
    private Runnable mZoomRequest;

    /** The image and the filter flag are guarded by mImage */
    private final Image mImage = new Image();
    private boolean mFiltered;
    private final DoubleBuffer mBuffer = new DoubleBuffer();
    /**
     * Read by draw on the caller's thread without the lock; it is set only after the image is
     * loaded and the buffer invalidated.
     */
    private volatile FileData mFile;
    private volatile Pair<Integer, Integer> mSize;

    public ZoomWorker() {
        Thread thread = new Thread(this, "ZoomWorker");
        // The loop in run never ends, so the thread is a daemon and does not keep the process
        // alive.
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public void run() {
        for (; ; ) {
            Runnable request;
            synchronized (mRequests) {
                // A while loop rather than an if, so a wakeup with nothing queued waits again;
                // interrupts are ignored.
                while (mRequests.isEmpty()) {
                    try {
                        mRequests.wait();
                    } catch (InterruptedException e) {
                        // continue work
                    }
                }
                request = mRequests.poll();
                // Once taken, the request is no longer waiting, so a later zoom post must not try
                // to replace it.
                if (request == mZoomRequest)
                    mZoomRequest = null;
            }
            // Runs outside the queue lock so callers can keep posting while work is in progress.
            request.run();
        }
    }

    private void post(Runnable request, boolean zoom) {
        synchronized (mRequests) {
            if (zoom) {
                // For example, two zoom requests posted during a long load leave only the second
                // in the queue, so only the latest view is rendered.
                if (mZoomRequest != null)
                    mRequests.remove(mZoomRequest);
                mZoomRequest = request;
            }
            mRequests.add(request);
            mRequests.notify();
        }
    }

    /** The loaded image's width and height, or null while none is loaded */
    public Pair<Integer, Integer> getSize() {
        return mSize;
    }

    public void requestLoad(final FileData file, Handler handler) {
        final WeakReference<Handler> ref = new WeakReference<>(handler);
        post(new Runnable() {
            @Override
            public void run() {
                Pair<Integer, Integer> size;
                synchronized (mImage) {
                    // Cleared before loading, so draw and the other requests see no picture while
                    // it loads; on failure they stay cleared.
                    mFile = null;
                    mSize = null;
                    mFiltered = false;
                    try {
                        mImage.loadFromFile(file.getLocalPath());
                    } catch (ZException e) {
                        mImage.unload();
                        publishProgress(ref, ZOOM_LOADED, e, true);
                        return;
                    }
                    size = new Pair<>(mImage.mWidth, mImage.mHeight);
                    mSize = size;
                    // Any region rendered from the previous picture is dropped before the new file
                    // is published to draw.
                    mBuffer.invalidate();
                    mFile = file;
                }
                // The width is taken from the size captured under the lock, not from mSize, which
                // a later load could change.
                publishProgress(ref, ZOOM_LOADED, size.first, false);
            }
        }, false);
    }

    /**
     * Renders the part of the image that viewMatrix shows in a view of viewWidth x viewHeight, the
     * matrix mapping the view's thumbnail of thumbWidth pixels across and rotating it by angle.
     */
    public void requestZoom(Matrix viewMatrix, final int thumbWidth, final int viewWidth, final int viewHeight,
                            final float angle, Handler handler) {
        // The matrix is copied now, so the caller may go on changing its own while the request
        // waits.
        final Matrix matrix = new Matrix(viewMatrix);
        final WeakReference<Handler> ref = new WeakReference<>(handler);
        post(new Runnable() {
            @Override
            public void run() {
                try {
                    synchronized (mImage) {
                        if (mSize == null)
                            throw new ZImgException(R.string.zx_illegalstate, "ZoomWorker.requestZoom()");
                        float[] v = new float[9];
                        matrix.getValues(v);
                        // The length of the matrix's first column is the thumbnail's scale in the
                        // view without the rotation; for a thumbnail 500 pixels wide shown at
                        // scale 2 and a picture 4000 pixels wide, the factor is 2 * 500 / 4000 =
                        // 0.25.
                        float factor = (float) Math.hypot(v[Matrix.MSCALE_X], v[Matrix.MSKEW_Y]) * thumbWidth / mSize.first;
                        Matrix inverse = new Matrix();
                        matrix.invert(inverse);
                        // The buffer is sized to the view before the bitmap to render into is
                        // taken from it.
                        mBuffer.setSize(viewWidth, viewHeight);
                        Bitmap bm = mBuffer.writeStart(inverse);
                        // The negated translation of the view matrix is passed as the left and top
                        // of the region to render.
                        mImage.getScaledRegion(bm, Math.round(-v[Matrix.MTRANS_X]), Math.round(-v[Matrix.MTRANS_Y]),
                                viewWidth, viewHeight, factor, angle);
                        mBuffer.writeEnd(false);
                    }
                } catch (ZException e) {
                    publishProgress(ref, ZOOM_DONE, e, true);
                    return;
                }
                publishProgress(ref, ZOOM_DONE, null, false);
            }
        }, true);
    }

    /** Draws the last rendered region, if file is the one loaded */
    public void draw(FileData file, Canvas canvas, Matrix current) {
        // Compares references, so only the very FileData instance that was loaded is drawn.
        if (file != null && file == mFile)
            mBuffer.draw(canvas, current);
    }

    /** Sets the crop filter on the loaded image */
    public void setFilter(Filter filter) throws ZException {
        // Runs on the caller's thread and waits for any request that holds the image lock.
        synchronized (mImage) {
            if (mSize == null)
                throw new ZImgException(R.string.zx_illegalstate, "ZoomWorker.setFilter()");
            mImage.setFilter(filter);
            mFiltered = true;
        }
    }

    /**
     * Makes the filtered picture into a card front in a new card, or in card when it is not null,
     * and replies with the card.
     */
    public void requestCard(final CardStorage storage, final CardFrames.CardFrame frame, final Postcard card,
                            Handler handler) {
        final WeakReference<Handler> ref = new WeakReference<>(handler);
        post(new Runnable() {
            @Override
            public void run() {
                // With a given card the reply is that same card, whose front is set in place.
                Postcard result = card;
                try {
                    synchronized (mImage) {
                        if (mSize == null)
                            throw new ZImgException(R.string.zx_illegalstate, "ZoomWorker.requestCard()");
                        Bitmap crop = mImage.getFilterResult();
                        // The crop is freed in finally, so it is released even when the storage
                        // call throws.
                        try {
                            if (card == null)
                                result = storage.createCard(crop, frame);
                            else
                                storage.setCardFront(card, crop, frame);
                        } finally {
                            // Without a filter the result is the image itself
                            if (mFiltered)
                                BitmapMemory.free(crop, "ZoomWorker.requestCard()");
                        }
                    }
                } catch (ZException e) {
                    publishProgress(ref, ZOOM_CARD, e, true);
                    return;
                }
                publishProgress(ref, ZOOM_CARD, result, false);
            }
        }, false);
    }
}
