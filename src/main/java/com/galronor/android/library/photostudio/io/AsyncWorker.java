/*
 * Posts a Message to a Handler held by weak reference, with the progress code as `what`, the
 * payload as `obj` and `arg1` set to 1 on error. If the reference is null or the handler has been
 * collected, nothing is sent.
 */
package com.galronor.android.library.photostudio.io;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

public abstract class AsyncWorker {

    /**
     * Utility function to publish progress
     */
    public static void publishProgress(WeakReference<Handler> handlerRef, int progressCode, Object data, boolean error) {
        if (handlerRef == null)
            return;
        Handler h = handlerRef.get();
        if (h != null) {
            Message msg = Message.obtain(h, progressCode, data);
            if (error) {
                msg.arg1 = 1;  // use non-zero value for error
            }
            h.sendMessage(msg);
        }
    }

}
