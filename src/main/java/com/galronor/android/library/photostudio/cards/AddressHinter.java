/*
 * Runs address lookups on one background thread. requestList and requestDetails drop the latest
 * text into a single slot guarded by mInputLock, and the thread created by start takes it out,
 * calls Autocomplete, and hands the result or the ZException to publishProgress with refHandler. A
 * newer request overwrites one not yet taken, so only the last of a burst is sent. List requests
 * also wait until the input has stayed unchanged for PROCESSING_DELAY ms, while detail requests
 * are taken at once. stop sets mExit and wakes the thread, which ends at its next check.
 */
package com.galronor.android.library.photostudio.cards;

import android.os.Handler;

import com.galronor.android.library.common.xcpt.ZException;
import com.galronor.android.library.photostudio.io.AsyncWorker;

import java.lang.ref.WeakReference;

import org.json.JSONArray;

/* Main tasks:
 * - handle user requests for address hints
 * - handle user request for address details
 * - avoid too many requests hinting google server
 * 
 * Implementation:
 * single thread async lazy processing thread
 * 
 */
////////////////////////////////////////////////////////////////////////////////////////
public class AddressHinter extends AsyncWorker
{
	private static final int PROCESSING_DELAY = 666; 	
    private boolean mExit = false;	
	 	
    private Object      mInputLock = new Object();
    private int         mInputType;
    private long        mInputTime;
    private String      mInput;
	private Thread 		mThread;

	private WeakReference<Handler> refHandler;
	public static final int HINT_LIST = 0x0600;
	public static final int HINT_DETAILS = 0x0601;	
	////////////////////////////////////////////////////////////////////////////////////////		
	public void start(){
		mThread = new Thread(new Runnable(){
			@Override
			public void run(){
				while (true) {
					// get next input
					String input;
					int type;
					synchronized (mInputLock){
						if (mExit) return;
						// A null mInput means the slot is empty, so passing null to a request
						// method clears a pending request rather than queuing one.
						while (mInput==null){ try{mInputLock.wait();}catch (InterruptedException e){} if (mExit) return; }
						// wait a while for other inputs if needed (list hints)
						if (mInputType==HINT_LIST){
							// Each new requestList resets mInputTime and notifies, so the wait
							// restarts. Example: a request at 0 ms followed by another at 400 ms
							// is taken at about 1066 ms.
							while (true){
								long delay = PROCESSING_DELAY-(System.currentTimeMillis()-mInputTime);
								if (delay<=0) break;
								try{mInputLock.wait(delay);}catch (InterruptedException e){}
								if (mExit) return;
							}
						}
						// get next input 
						type = mInputType;
						input = mInput;
						// The slot is emptied inside the lock and the network call runs outside
						// it, so callers can post new requests while a lookup is in progress.
						mInput = null;
					}
					// process next input
					processInput(type, input);
				}
			}
		});	
		mThread.start();
	}
	////////////////////////////////////////////////////////////////////////////////////////	
	public void stop(){
		synchronized(mInputLock){
			mExit = true;
			mInputLock.notify();
		}
	}
	////////////////////////////////////////////////////////////////////////////////////////		
    public void requestList(String input){
    	synchronized(mInputLock){
    		mInputTime = System.currentTimeMillis();
    		mInput = input;
    		mInputType = HINT_LIST;
    		mInputLock.notify();    		
    	}
    }
	////////////////////////////////////////////////////////////////////////////////////////	    
    public void requestDetails(String input){
    	synchronized(mInputLock){
    		mInputTime = System.currentTimeMillis();
    		mInput = input;
    		mInputType = HINT_DETAILS;
    		mInputLock.notify();
    	}
    }
	////////////////////////////////////////////////////////////////////////////////////////
    private void processInput(int type, String input){
		if (type==HINT_LIST){
			try{
				JSONArray predictions = Autocomplete.autocomplete(input);
				publishProgress(refHandler, HINT_LIST, predictions, false);
			}catch (ZException e){
				publishProgress(refHandler, HINT_LIST, e, true);
			}
		} else {
			try{
				Address addr = Autocomplete.details(input);
				publishProgress(refHandler, HINT_DETAILS, addr, false);
			}catch (ZException e){
				publishProgress(refHandler, HINT_DETAILS, e, true);
			}
		}
    }
	////////////////////////////////////////////////////////////////////////////////////////
	public AddressHinter(Handler h){
		refHandler = new WeakReference<Handler>(h);
	}	
};
