/*
 * Checks that stopping a LoadQueue while a request is still queued lets nextRequest hand out that
 * request first. After that, nextRequest returns instead of blocking, so a worker thread that
 * calls it ends.
 */
package com.galronor.android.library.photostudio.io;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class LoadQueueTest {
    @Test
    public void aStopWhileRequestsWaitEndsTheWorkerOnceTheyAreTaken() throws Exception {
        final LoadQueue queue = new LoadQueue();
        queue.sendRequest(LoadQueue.REQ_THUMB, null, null, null);
        queue.stopProcessing();
        assertNotNull(queue.nextRequest());
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                queue.nextRequest();
            }
        });
        worker.start();
        // The wait is capped at five seconds. The thread being dead afterwards shows that the
        // second nextRequest returned and did not block.
        worker.join(5000);
        assertFalse(worker.isAlive());
    }
}
