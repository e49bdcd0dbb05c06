package com.galronor.android.library.photostudio.io;

import android.os.Handler;

import java.lang.ref.WeakReference;

/**
 * Doubly linked list with the newest request at the head. The consumer also takes from the head,
 * so the latest requests are served first.
 */
public class LoadQueue {

    private LoadRequest mHead;
    private boolean mStop = false;
    private Thread loadThread;
    private LoadWorker loadWorker;

    /**
     * Extends request like:
     * {CLIENT}<--->{LoadRequest}/{LoadResponse}<--->{PROCESSING THREAD}
     **/
    public class LoadRequest {
        int type;
        FileData file;
        WeakReference<Handler> handlerRef;  // no point keeping client references in processing thread
        Object data;
        private LoadRequest next;
        private LoadRequest prev;
        /**
         * True once the consumer has taken the request; it is then unlinked from the list.
         */
        private boolean processing;
    }

    public static class LoadResponse {
        public FileData file;
        public ImageDrawable drawable;
        public Object data;
    }

    /**
     * These codes also serve as the what field of completion messages.
     */
    public static final int REQ_THUMB = 0x300;
    public static final int REQ_BIGTHUMB = 0x301;
    public static final int REQ_INITIAL = 0x302;
    public static final int REQ_POSTCARD = 0x303;

    /**
     * Adds a request to the load queue
     * \param reqType: REQ_THUMB, REQ_BIGTHUMB, REQ_INITIAL or REQ_POSTCARD
     * \param file: FileData reference for the requested image
     * \param handler: Handler to post completion events to, or null
     * \param userData: Optional client data
     *
     * Completion events are posted to the handler with messageCode == reqType
     * Both the FileData and the client data are included in the response
     */
    public synchronized LoadRequest sendRequest(int reqType, FileData file, Handler handler, Object userData) {
        LoadRequest it = new LoadRequest();
        it.type = reqType;
        it.file = file;
        it.data = userData;
        it.handlerRef = handler == null ? null : new WeakReference<>(handler);
        // A consumer waits only while the list is empty, so only the empty-to-non-empty change
        // needs a wakeup.
        boolean wake = mHead == null;       // assuming one consumer
        it.prev = null;
        it.next = mHead;
        if (mHead != null)
            mHead.prev = it;
        mHead = it;
        if (wake)
            notifyAll();  // wake up consumer
        return it;
    }

    /** Retrieves the next request, waiting until one is available; returns null when stopped */
    public synchronized LoadRequest nextRequest() {
        // Loops on spurious wakeups. mStop is checked only while the list is empty, so queued
        // requests are still handed out after stopProcessing().
        while (mHead == null) {
            if (mStop) {
                return null;
            }
            try {
                wait();
            } catch (InterruptedException e) {
            }
        }
        LoadRequest item = mHead;
        mHead = item.next;
        if (mHead != null)
            mHead.prev = null;
        // Unlinked so a later updateRequest() does not relink a taken request.
        item.next = item.prev = null;
        item.processing = true;
        return item;
    }

    /** Updates an existing request, moving it to the head if possible, or resending the request
     * if it is already being processed
     */
    public synchronized LoadRequest updateRequest(LoadRequest req, FileData file, Handler handler, Object userData) {
        // If request being processed, send request
        if (req.processing)
            return sendRequest(req.type, file, handler, userData);
        // Move request to the head of the queue
        if (req.prev != null) {
            if (req.next != null)
                req.next.prev = req.prev;
            req.prev.next = req.next;
            // mHead is non-null here because req has a predecessor. A request with no predecessor
            // is already the head and stays in place.
            mHead.prev = req;
            req.next = mHead;
            req.prev = null;
            mHead = req;
        }
        req.file = file;
        // Always wraps the handler, even null. A null handler then yields a cleared reference, and
        // the worker skips the request.
        req.handlerRef = new WeakReference<>(handler);
        req.data = userData;
        return req;
    }

    /**
     * One worker thread per queue; a second call throws.
     */
    public void startProcessing() {
        if (loadThread != null)
            throw new IllegalThreadStateException("Thread already started");
        loadWorker = new LoadWorker(this);
        loadThread = new Thread(loadWorker);
        loadThread.setPriority(Thread.MIN_PRIORITY); // low priority, this fills image cache
        loadThread.start();
    }

    public void pauseProcessing() {
        loadWorker.pause();
    }

    public void resumeProcessing() {
        loadWorker.resume();
    }

    /**
     * Only wakes a waiting consumer; the thread ends once the queue is empty.
     */
    public synchronized void stopProcessing() {
        mStop = true;
        notifyAll();
    }



}
