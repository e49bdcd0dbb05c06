/*
 * Runs the consumer loop for a LoadQueue on its own thread. Each pass blocks while paused, takes
 * the next request and decodes the image at a size set by the request type. It then stores the
 * image in the matching global cache and posts a LoadResponse to the request's handler, with the
 * request type as the message code. The loop ends when nextRequest returns null after the queue is
 * stopped. pause and resume toggle a flag under mStateLock, and the flag is checked only between
 * requests, so a request already being decoded finishes before the thread waits.
 */
package com.galronor.android.library.photostudio.io;

import android.graphics.Bitmap;

import com.galronor.android.library.photostudio.Globals;
import com.galronor.android.library.photostudio.R;
import com.galronor.android.library.photostudio.cards.CardFrames;
import com.galronor.android.library.photostudio.img.ImageFactory;
import com.galronor.android.library.photostudio.img.ThumbFactory;

import java.io.File;

/**
 * A Thread of executor type that processes incoming file load requests
 */

class LoadWorker extends AsyncWorker implements Runnable {

    private final Object mStateLock = new Object(); // A lock for pause / resume
    private boolean mPaused = false;                // A flag for pause / resume
    private LoadQueue mRequestQueue;

    LoadWorker(LoadQueue requestQueue) {
        this.mRequestQueue = requestQueue;
    }

    /**
     * Call when activity pauses
     */
    public void pause() {
        synchronized (mStateLock) {
            mPaused = true;
        }
    }

    /**
     * Call after the activity has returned to the active state
     */
    public void resume() {
        synchronized (mStateLock) {
            mPaused = false;
            // notify is enough because the run loop is the only code that waits on this lock.
            mStateLock.notify();
        }
    }


    @Override
    public void run() {
        for (; ; ) {
            synchronized (mStateLock) {
                while (mPaused) {
                    try {
                        // An interrupt only re-checks the flag, so the wait ends only when resume
                        // clears it.
                        mStateLock.wait();
                    } catch (InterruptedException e) {
                        // continue work
                    }
                }
            }
            // Get next request
            LoadQueue.LoadRequest req = mRequestQueue.nextRequest();
            // A null request means stopProcessing was called and the queue is empty.
            if (req == null)  // thread done
                break;
            // Validate request; can have been detached in the meantime by client in the UI thread
            if (req.handlerRef != null && req.handlerRef.get() == null)
                continue;
            // Fill drawable
            LoadQueue.LoadResponse response = new LoadQueue.LoadResponse();
            response.file = req.file;
            response.data = req.data;
            // Missing files and decode failures give a null drawable, so the client still gets a
            // response for the request.
            response.drawable = getImage(req); // may be null
            // Post response to client
            publishProgress(req.handlerRef, req.type, response, false);
        }
    }

    private ImageDrawable getImage(LoadQueue.LoadRequest req) {
        ImageDrawable icon;
        FileData file = req.file;

        // Postcard, initial and big-thumb requests decode the backing file to fit inside a box;
        // thumb requests decode the thumb file to fill a square. Postcard results alone are not
        // cached.
        switch(req.type) {

            case LoadQueue.REQ_POSTCARD:
                if (file.backingFile == null)
                    return null;
                int h = Globals.res.getDimensionPixelSize(R.dimen.postcard_item_height);
                // Width is height * CARD_RATIO; a 155 px height gives 218 px.
                icon = getBitmapDrawable(file.backingFile, (int) (h * CardFrames.CARD_RATIO), h, false);
                if (icon == null)
                    return null;
                // Do not proceed caching here
                break;

            case LoadQueue.REQ_INITIAL:
                if (file.backingFile == null)
                    return null;
                icon = getBitmapDrawable(file.backingFile, Globals.sizeInitialW, Globals.sizeInitialH, false);
                if (icon == null)
                    return null;
                setImageInfo(file, icon);
                // Initial images go to imageCache, the same cache whose temp-copy entry FileData
                // invalidates.
                Globals.imageCache.put(file, icon);
                break;

            case LoadQueue.REQ_BIGTHUMB:
                if (file.backingFile == null)
                    return null;
                icon = getBitmapDrawable(file.backingFile, Globals.sizeGalleryW, Globals.sizeGalleryH, false);
                if (icon == null)
                    return null;
                setImageInfo(file, icon);
                Globals.bigThumbCache.put(file, icon);
                break;

            case LoadQueue.REQ_THUMB:
                if (file.thumbFile == null)
                    return null;
                icon = getBitmapDrawable(file.thumbFile, Globals.sizeThumb, Globals.sizeThumb, true);
                if (icon == null)
                    return null;
                Globals.thumbCache.put(file, icon);
                break;

            default:
                // This exception is not caught in run, so an unknown type ends the worker thread.
                throw new IllegalStateException("Invalid load request " + req.type);

        }

        // Also retrieve image info, for top bar display
        if (file.info == null)
            try {
                // This runs for every request type; when a thumb entry has no backing file, the
                // resulting exception is swallowed and info stays null.
                file.info = ImageFactory.getInfo(file.backingFile.getAbsolutePath());
            } catch (Exception e) {
            }

        return icon;
    }

    private ImageDrawable getBitmapDrawable(File pictureFile, int w, int h, boolean fillIn) {
        Bitmap bm = null;
        // Throwable is caught, so an out-of-memory error during decoding also returns null instead
        // of ending the thread.
        try {
            // Load thumb scaled to view size
            bm = fillIn ? ThumbFactory.loadFillIn(pictureFile.getAbsolutePath(), w, h) : ThumbFactory.loadBestFitIn(pictureFile.getAbsolutePath(), w, h);
        } catch (Throwable e) {
        }
        return bm == null ? null : new ImageDrawable(Globals.res, bm);
    }

    private void setImageInfo(FileData fd, ImageDrawable icon) {
        // info
        if (fd.info == null)
            try {
                fd.info = ImageFactory.getInfo(fd.backingFile.getAbsolutePath());
            } catch (Exception e) {
            }
        // The drawable shares the FileData's info object, which stays null if parsing failed.
        icon.mInfo = fd.info;
    }
}
