/*
 * Wraps bitmap decoding, allocation and recycling so that out-of-memory errors, bad arguments and
 * null results all surface as ZImgException, carrying a string resource id and a text naming the
 * failed call. When DEBUG is on, each successful load or alloc adds its byte count and one to a
 * live counter, and free or sub takes them back, all under one lock, with the running totals
 * logged. The totals balance only if every load, alloc or add is paired with free or sub while
 * DEBUG keeps the same value.
 */
package com.galronor.android.library.photostudio.img;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.util.Log;

import com.galronor.android.library.photostudio.R;

import java.io.IOException;
import java.util.Locale;

public class BitmapMemory {

	/**
	 * Non-final and package-visible, so it can be switched at run time; when false, bitmaps are
	 * still created and recycled, but nothing is counted or logged.
	 */
	static boolean DEBUG = false;

	/**
	 * Guards both counters below: mMemorySize is the net bytes of tracked bitmaps and mMemoryCount
	 * the net number of them.
	 */
	private static Object mMemorySizeLock = new Object();
	private static int mMemorySize = 0;
	private static int mMemoryCount = 0;

	/**
	 * Sizes are shown in MB, so 4194304 bytes prints as 4.000MB; Locale.ENGLISH keeps the decimal
	 * point a '.' on any device locale.
	 */
	private static void printLog(String type, int count, String info) {
		Log.d("BitmapMemory", type + " :: " + String.format(Locale.ENGLISH, "%dx  %.3fMB / %.3fMB --> %s",
				mMemoryCount, count / (1024.f*1024.f), mMemorySize / (1024.f*1024.f), info));
	}


	/**
	 * For memory allocated outside this class's factory methods; pair each call with sub using the
	 * same count.
	 */
	public static void add(int count, String info) {
		if (DEBUG) {
			synchronized (mMemorySizeLock) {
				mMemorySize += count;
				mMemoryCount += 1;
				printLog("add()", count, info);
			}
		}
	}

	public static void sub(int count, String info) {
		if (DEBUG) {
			synchronized (mMemorySizeLock) {
				mMemorySize -= count;
				mMemoryCount -= 1;
				printLog("sub()", count, info);
			}
		}
	}

	/**
	 * opts must not be null, since the error texts read its inSampleSize; decodeFile returning
	 * null, as for an unreadable or undecodable file, becomes an illegal-state error.
	 */
	public static Bitmap load(String file, BitmapFactory.Options opts, String info) throws ZImgException {
		Bitmap b;
		try {
			b = BitmapFactory.decodeFile(file, opts);
		} catch (OutOfMemoryError e) {
			throw new ZImgException(R.string.ze_oom, "BitmapMemory.load() => Bitmap.decodeFile(" + file + ", " + opts.inSampleSize + ")");
		}
		if (b == null) {
			throw new ZImgException(R.string.zx_illegalstate, "BitmapMemory.load() => Bitmap.decodeFile(" + file + ", " + opts.inSampleSize + ") returns NULL");
		}

		if (DEBUG) {
			synchronized (mMemorySizeLock) {
				mMemorySize += b.getByteCount();
				mMemoryCount += 1;
				printLog("load(" + file + ", " + b.getWidth() + ", " + b.getHeight() + ")", b.getByteCount(), info);
			}
		}

		return b;
	}

	/**
	 * A fresh region decoder is made per call and recycled in the finally block, so its native
	 * resources are released even when decodeRegion throws.
	 */
	public static Bitmap load(String file, BitmapFactory.Options opts, Rect rcArea, String info) throws ZImgException {
		Bitmap b;
		BitmapRegionDecoder decoder = null;
		try {
			decoder = BitmapRegionDecoder.newInstance(file, false);
			b = decoder.decodeRegion(rcArea, opts);
		} catch (IOException e) {
			// IOException covers a file that cannot be opened as well as a format the region
			// decoder cannot handle.
			throw new ZImgException(R.string.zx_imageformatnotsupported, "BitmapMemory.load() => BitmapRegionDecoder.decodeRegion(" + file + ", " + opts.inSampleSize + ")");
		} finally {
			if (decoder != null) {
				decoder.recycle();
			}
		}

		if (b == null) {
			throw new ZImgException(R.string.zx_illegalstate, "BitmapMemory.load() => Bitmap.decodeRegion(" + file + ", " + opts.inSampleSize + ") returns NULL");
		}

		if (DEBUG) {
			synchronized (mMemorySizeLock) {
				mMemorySize += b.getByteCount();
				mMemoryCount += 1;
				printLog("load(" + file + ", " + b.getWidth() + ", " + b.getHeight() + ")", b.getByteCount(), info);
			}
		}

		return b;
	}

	/**
	 * Zero or negative width or height makes createBitmap throw IllegalArgumentException, reported
	 * here as an invalid argument.
	 */
	public static Bitmap alloc(int width, int height, Bitmap.Config config, String info) throws ZImgException {
		Bitmap b;
		try {
			b = Bitmap.createBitmap(width, height, config);
		} catch (OutOfMemoryError e) {
			throw new ZImgException(R.string.ze_oom, "BitmapMemory.alloc() => Bitmap.createBitmap(" + width + ", " + height + ")");
		} catch (IllegalArgumentException e) {
			throw new ZImgException(R.string.zx_invalidargument, "BitmapMemory.alloc() => Bitmap.createBitmap(" + width + ", " + height + ")");
		}

		if (b == null) {
			throw new ZImgException(R.string.zx_illegalstate, "BitmapMemory.alloc() => Bitmap.createBitmap(" + width + ", " + height + ") returns NULL");
		}

		if (DEBUG) {
			synchronized (mMemorySizeLock) {
				mMemorySize += b.getByteCount();
				mMemoryCount += 1;
				printLog("alloc(" + width + "," + height + ")", b.getByteCount(), info);
			}
		}

		return b;
	}

	/**
	 * Copies the x, y, width, height area of bitmap; the same range rules apply, so an area
	 * outside the source becomes an invalid argument.
	 */
	public static Bitmap alloc(Bitmap bitmap, int x, int y, int width, int height, String info) throws ZImgException {
		Bitmap b;
		try {
			b = Bitmap.createBitmap(bitmap, x, y, width, height);
		} catch (OutOfMemoryError e) {
			throw new ZImgException(R.string.ze_oom, "BitmapMemory.alloc() => Bitmap.createBitmap(" + x + ", " + y + ", " + width + ", " + height + ")");
		} catch (IllegalArgumentException e) {
			throw new ZImgException(R.string.zx_invalidargument, "BitmapMemory.alloc() => Bitmap.createBitmap(" + x + ", " + y + ", " + width + ", " + height + ")");
		}

		if (b == null) {
			throw new ZImgException(R.string.zx_illegalstate, "BitmapMemory.alloc() => Bitmap.createBitmap(" + x + ", " + y + ", " + width + ", " + height + ") returns NULL");
		}

		// createBitmap may return the source itself; that bitmap is already counted, so counting
		// it again would inflate the totals.
		if (DEBUG && b != bitmap) {
			synchronized (mMemorySizeLock) {
				mMemorySize += b.getByteCount();
				mMemoryCount += 1;
				printLog("alloc(" + width + "," + height + ")", b.getByteCount(), info);
			}
		}

		return b;
	}

	/**
	 * matrix transforms the copied area, and resize is passed as createBitmap's filter flag.
	 */
	public static Bitmap alloc(Bitmap bitmap, int x, int y, int width, int height, Matrix matrix, boolean resize, String info) throws ZImgException {
		Bitmap b;
		try {
			b = Bitmap.createBitmap(bitmap, x, y, width, height, matrix, resize);
		} catch (OutOfMemoryError e) {
			throw new ZImgException(R.string.ze_oom, "BitmapMemory.alloc() => Bitmap.createBitmap(" + x + ", " + y + ", " + width + ", " + height + ")");
		} catch (IllegalArgumentException e) {
			throw new ZImgException(R.string.zx_invalidargument, "BitmapMemory.alloc() => Bitmap.createBitmap(" + x + ", " + y + ", " + width + ", " + height + ")");
		}

		if (b == null) {
			throw new ZImgException(R.string.zx_illegalstate, "BitmapMemory.alloc() => Bitmap.createBitmap(" + x + ", " + y + ", " + width + ", " + height + ") returns NULL");
		}

		if (DEBUG && b != bitmap) {
			synchronized (mMemorySizeLock) {
				mMemorySize += b.getByteCount();
				mMemoryCount += 1;
				printLog("alloc(" + width + "," + height + ")", b.getByteCount(), info);
			}
		}

		return b;
	}

	/**
	 * b must not be null; counters are updated before recycle() so the size and dimensions are
	 * read from a still-valid bitmap.
	 */
	public static void free(Bitmap b, String info) {
		if (DEBUG) {
			synchronized (mMemorySizeLock) {
				mMemorySize -= b.getByteCount();
				mMemoryCount -= 1;
				printLog("free(" + b.getWidth() + "," + b.getHeight() + ")", b.getByteCount(), info);
			}
		}

		b.recycle();
	}
}
