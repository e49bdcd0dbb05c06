/*
 * Holds one decoded bitmap with its file info and Exif data, and produces scaled copies, a cached
 * scaled and rotated viewport region, and filtered results from it. Loading picks a sample size
 * from available memory, decodes through ImageFactory, and rotates the pixels by the Exif
 * orientation. If decoding runs out of memory, loading retries once at half resolution.
 * getScaledRegion fills the region buffer and view rectangle fields that applyFilter(src, dst)
 * then reads, so setFilter and clearFilter zero mRegionScaleFactor to force the next region call
 * to rebuild. Bitmaps are released through BitmapMemory before their fields are replaced.
 */
package com.galronor.android.library.photostudio.img;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.galronor.android.library.photostudio.Globals;
import com.galronor.android.library.photostudio.R;

public class Image {
	/*** MEMBERS - IMAGE INFO **/
	public ImageInfo mInfo;
	public Exif mExif;
	public int mWidth;
	public int mHeight;
	private String mFilePath;

	/*** MEMBERS - IMAGE **/
	private Bitmap mImage;
	private Filter mFilter;
	private int mSampleSize;
	// Optimalizations 
	private Bitmap mRegion;
	private float mRegionScaleFactor; 
	private float mRegionAngle;
	private int mRegionWidth;			// size of mRegion bitmap
	private int mRegionHeight;
	private int mRegionX;				// offset of mRegion inside the scaled image
	private int mRegionY;
	private int mViewX;					// coordinates inside mRegion for applying of views
	private int mViewY;
	private int mViewWidth;
	private int mViewHeight;

	// Helper Functions
	public void loadFromFile(String filePath) throws ZImgException {
		// A repeated path goes through reload(), which unloads everything first; both branches end
		// up loading with ImageFactory.LOAD_SAMPLESIZE_COUNT.
		if (filePath.equals(mFilePath)) {
			reload();
		}
		else {
			loadFromFile(filePath, ImageFactory.LOAD_SAMPLESIZE_COUNT);	
		}
	}
	
	public void loadFromFile(String filePath, int sampleSize) throws ZImgException {
		if (filePath == null)
			throw new ZImgException(R.string.zx_invalidargument, "Image.loadFromFile()");

		// Get Image Info
		ImageInfo info = ImageFactory.getInfo(filePath);
		// The info is read before anything is unloaded, so a missing file throws and leaves the
		// current image in place.
		if (info == null)
			throw new ZImgException(R.string.zx_filenotfound, "Image.loadFromFile()");
		if (mImage != null)
			unload();
		mInfo = info;
		
		// Get Max Available Sample Size
		mSampleSize = getAvailableSampleSize(sampleSize);
		
		// Load Image
		try {
			load(filePath, mSampleSize);
		}
		catch (ZImgException e) {
			// Only one retry is made: doubling the sample size halves each dimension, and a second
			// out-of-memory error propagates to the caller.
			if (e.isOutOfMemory()) {
				mSampleSize <<= 1; // 2x smaller
				load(filePath, mSampleSize);
			}
			else {
				throw e;
			}
		}
		
		// Set File Path
		mFilePath = filePath;
	}
	
	public void loadFromBitmap(Bitmap bm) {
		
		// Unload all
		if (mImage != null)
			unload();
		
		
	}
	
	// load
	public void load(String filePath, int sampleSize) throws ZImgException {
  		// Free Previous Bitmap
  		if (mImage != null) {
 			// The old bitmap is freed before decoding, so the old and new bitmaps are never held
 			// at the same time.
 			BitmapMemory.free(mImage, "Image.load(" + filePath + ", " + sampleSize + ")");
 			mImage = null;
  		}
  	  		
		// Load Bitmap
		mImage = ImageFactory.load(filePath, sampleSize);
		if (mImage == null) 
			throw new ZImgException(R.string.zx_filenotfound, "Image.load()");
		
		// Rotate Bitmap
		mExif = mInfo.mExif;
		// mExif comes from mInfo, so load needs mInfo to have been set by loadFromFile. The width
		// and height are read after autoRotate, so they describe the rotated bitmap.
		if (mExif != null) {
			int orientation = mExif.mOrientation;
			mImage = ImageFactory.autoRotate(mImage, orientation);
		}
		
		// Set Width and Height
		mWidth = mImage.getWidth();
		mHeight = mImage.getHeight();
		
	}

	public void reload() throws ZImgException {
		// The path is copied first because unload() sets mFilePath to null.
		String filePath = mFilePath;
		unload();
		loadFromFile(filePath, ImageFactory.LOAD_SAMPLESIZE_COUNT);
	}

	// save
	public void save(String filePath, int quality) throws ZImgException {
		// PNG and GIF sources are written as PNG, and every other mime type is written as JPEG.
		Bitmap.CompressFormat type = Bitmap.CompressFormat.JPEG;
		if (mInfo.mMimeType.equals(ImageFactory.MIMETYPE_PNG))
			type = Bitmap.CompressFormat.PNG;
		else if (mInfo.mMimeType.equals(ImageFactory.MIMETYPE_GIF))
			type = Bitmap.CompressFormat.PNG;
		
		// Save Exif Thumbnail
		if (type == Bitmap.CompressFormat.JPEG) {
			if (mExif == null)
				mExif = new Exif();
			// Orientation is reset to 1 because load already rotated the pixels by the stored
			// orientation.
			mExif.setOrientation(1);
			mExif.save(mImage, filePath, quality);
		}
		// or save bitmap
		else {
			if (mImage != null) 
				ImageFactory.save(mImage, filePath, type, quality);
		}
	}
		
	// unload
	public void unload() {
		
		// Free Memory
		mInfo = null;
		mFilePath = null;
		if (mImage != null) {
			BitmapMemory.free(mImage, "Image.unload() - mImage");
			mImage = null;
		}
		mExif = null;
		mFilter = null;
		// Zeroing the cached factor makes the next getScaledRegion call with a nonzero factor
		// rebuild its region.
		mRegionScaleFactor = 0;
		
	}
	
	// resize
	public void resize(int width, int height) throws ZImgException {
		
		// Alloc Memory
		Bitmap image = BitmapMemory.alloc(width, height, mImage.getConfig(), "Image.resize()");
		
		// Resize Bitmap 
		TSts.ok();
		int sts;
		// Both sides must shrink or both must grow. For example, 800x600 to 400x300 downsamples,
		// but 400x700 or an equal size frees the new buffer and throws.
		if (width < mWidth && height < mHeight) {
			sts = Zpp.downSample(mImage, 0, mImage.getRowBytes(), mWidth, mHeight, 
					image, 0, image.getRowBytes(), width, height);
		}
		else if (width > mWidth && height > mHeight) {
			sts = Zpp.upSample(mImage, 0, mImage.getRowBytes(), mWidth, mHeight, 
					image, 0, image.getRowBytes(), width, height);
		}
		else {
			BitmapMemory.free(image, "Image.resize()");
			throw new ZImgException(R.string.zx_invalidargument, "Image.resize()");	
		}		
		// On failure only the new buffer is freed, and mImage and its size stay unchanged.
		if (TSts.failed(sts)) {
			BitmapMemory.free(image, "Image.process() - Zpp.downSample() OR Zpp.upSample() failed");
			throw new ZImgException(R.string.zx_illegalstate, 
					sts, "Image.resize() => Zpp.downSample() or Zpp.upSample()");
		}
		
		// Set New Values
		mWidth = width;
		mHeight = height;
		
		// Free Previous Bitmap Memory
		BitmapMemory.free(mImage, "Image.resize()");
		mImage = image;		
		
	}		

	public Bitmap getScaled(int width, int height) throws ZImgException {
		if (mImage == null)
			return null;
		// The axes are scaled independently, so the aspect ratio is not kept: 1000x500 into
		// 200x200 uses 0.2 and 0.4.
		float scaleX = (float)width / mWidth;
		float scaleY = (float)height / mHeight;

		// Create Destination Bitmap
		Bitmap scaledImage = BitmapMemory.alloc(width, height, Bitmap.Config.ARGB_8888, "Image.getScaled()");
		
		// Paint Scaled Source Bitmap
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		Canvas canvas = new Canvas(scaledImage);
		Matrix matrix = new Matrix();
		matrix.setScale(scaleX, scaleY);
		canvas.drawBitmap(mImage, matrix, paint);
		
		return scaledImage;
	}
	
	public Bitmap getBestFitIn(int width, int height) throws ZImgException {
		if (mImage == null)
			throw new ZImgException(R.string.zx_invalidargument, "ZImage.getBestFitIn()");
		
		// Best Fit
		int bestFitWidth = mWidth;
		int bestFitHeight = mHeight;
		float scaleX = 1;
		float scaleY = 1;
		// An image that already fits the box is copied at scale 1.
		if (mWidth > width || mHeight > height) {
			float imageAspect = (float)mWidth / mHeight;
			bestFitWidth = width;
			bestFitHeight = height;
			// The box is turned if its transposed aspect is closer to the image's. For example, a
			// 3000x2000 image (aspect 1.5) in a 600x800 box compares 0.75 with 1.33, so the box
			// becomes 800x600.
			if (Math.abs((float)width / height - imageAspect) > Math.abs((float)height / width - imageAspect)) {
				bestFitWidth = height;
				bestFitHeight = width;
			}
			// The side that needs the larger reduction limits the fit. Continuing the example,
			// 3000/800=3.75 is at least 2000/600=3.33, so the height becomes round(800/1.5)=533,
			// giving 800x533.
			if ((float)mWidth / bestFitWidth >= (float)mHeight / bestFitHeight)
				bestFitHeight = Math.round((float)bestFitWidth / imageAspect);
			else
				bestFitWidth = Math.round((float)bestFitHeight * imageAspect);
			
			// Get Scale
			scaleX = (float)bestFitWidth / mWidth;
			scaleY = (float)bestFitHeight / mHeight;
		}

		// Create Destination Bitmap
		Bitmap scaledImage = BitmapMemory.alloc(bestFitWidth, bestFitHeight, Bitmap.Config.ARGB_8888, "Image.getBestFitIn()");
		
		// Paint Scaled Source Bitmap
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		Canvas canvas = new Canvas(scaledImage);
		Matrix matrix = new Matrix();
		matrix.setScale(scaleX, scaleY);
		canvas.drawBitmap(mImage, matrix, paint);
		
		return scaledImage;
	}
	
	public Bitmap getRegion(int x, int y, int width, int height) {
		return null;
	}

	public boolean getScaledRegion(Bitmap bm, int x, int y, int width, int height, float factor, float angle) throws ZImgException {
		if (mImage == null)	throw new ZImgException(R.string.zx_invalidargument, "Image.getScaledRegion()");

		// Do We Need New Region?
		boolean needNewRegion = false;

		// Get Region
		if (x != mRegionX || y != mRegionY || width != mRegionWidth || height != mRegionHeight || factor != mRegionScaleFactor || angle != mRegionAngle) {
			needNewRegion = true;
			
			// Get Region Size
			int regionWidth = width;
			int regionHeight = height;

			// Alloc Region Buffer
			if (mRegionWidth != width || mRegionHeight != height) {
				if (mRegion != null) {
					BitmapMemory.free(mRegion, "Image.getScaledRegion() - mRegion");
					mRegion = null;
				}
				mRegion = BitmapMemory.alloc(regionWidth, regionHeight, Bitmap.Config.ARGB_8888,
						"Image.getScaledRegion() - mRegion");
			}
		
			// Get Source Image Region Rect
			int sx = Math.round((float)x / factor);
			int sy = Math.round((float)y / factor);
			int sWidth = (int)Math.ceil((float)width / factor);
			int sHeight = (int)Math.ceil((float)height / factor);
			int offsetX = 0;
			int offsetY = 0;
			if (sx < 0) {
				sWidth += sx;
				offsetX = Math.abs(x);
				sx = 0;
			}
			if (sy < 0) {
				sHeight += sy;
				offsetY = Math.abs(y);
				sy = 0;
			}
			// The source rectangle is clipped to the image bounds on the right and bottom edges.
			if (sx + sWidth > mWidth)				
				sWidth -= ((sx + sWidth) - mWidth); 
			if (sy + sHeight > mHeight)				
				sHeight -= ((sy + sHeight) - mHeight); 

			// Set New View Rect
			mRegionX = x;
			mRegionY = y;
			mRegionWidth = width;
			mRegionHeight = height;
			mRegionScaleFactor = factor;
			mRegionAngle = angle;
			// The clipped source size is converted back to view pixels, then clamped below so the
			// view rectangle stays inside the region buffer.
			sWidth = (int)Math.ceil(sWidth * factor);
			sHeight = (int)Math.ceil(sHeight * factor);
			
			mViewX = offsetX;
			mViewY = offsetY;
			mViewWidth = sWidth;
			mViewHeight = sHeight;
			if (mViewX + mViewWidth > mRegionWidth)
				mViewWidth = mRegionWidth - mViewX;
			if (mViewY + mViewHeight > mRegionHeight)
				mViewHeight = mRegionHeight - mViewY;
			
			// Get Region From Source Bitmap
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
			// Clearing first leaves any area not covered by the image transparent.
			mRegion.eraseColor(0);
			Canvas canvas = new Canvas(mRegion);
			Matrix matrix = new Matrix();
			// The image is scaled, rotated about the origin, and then shifted so the viewport's
			// top-left corner lands at the buffer origin.
			matrix.setScale(factor, factor);
			matrix.postRotate(angle);
			matrix.postTranslate(-x, -y);
			canvas.drawBitmap(mImage, matrix, paint);
		}
		
		// Apply Filter
		// The destination is cleared only on a rebuild, so any area the filter leaves untouched
		// keeps its previous content.
		if (needNewRegion) {
			bm.eraseColor(0);
		}
		applyFilter(mRegion, bm);
		
		// return
		return needNewRegion;
	}

	// setFilter
	public void setFilter(Filter filter) throws ZImgException {
		mFilter = filter;
		// The filter always works on the full-size bitmap as its source, not on the region.
		mFilter.setSource(mImage);
		mFilter.init();
		mRegionScaleFactor = 0;					// reset scale factor to refresh scaled regional buffer
	}
	
	// clearFilter
	public void clearFilter() {
		// term() is called before the filter is dropped, matching the init() in setFilter.
		if (mFilter != null)
			mFilter.term();
		mFilter = null;
		mRegionScaleFactor = 0;					// reset scale factor to refresh scaled regional buffer
	}

	// applyFilter
	public Bitmap applyFilter(Bitmap src, Bitmap dst) throws ZImgException {
		if (mFilter != null) {
			// The filter uses the region offset and the view rectangle computed by the last
			// getScaledRegion, so that call must come first.
			mFilter.setOffset(mRegionX, mRegionY);
			return mFilter.apply(src, dst, mViewX, mViewY, mViewWidth, mViewHeight, mRegionScaleFactor);
		}
		else {
			// Without a filter, the whole mRegionWidth x mRegionHeight buffer is copied unchanged.
			int sts = Zpp.copy(src, 0, src.getRowBytes(), dst, 0, dst.getRowBytes(), mRegionWidth, mRegionHeight);
			if (TSts.failed(sts))
				throw new ZImgException(R.string.zx_illegalstate, sts, "Image.applyFilter() => Zpp.copy()");
			return dst;
		}
	}

	// applyFilter ***
	public Bitmap applyFilter() throws ZImgException {
		if (mFilter == null || mImage == null)
			return mImage;

		// apply filter to image
		Bitmap bitmap = null;
		// The result replaces mImage through setImage and becomes the filter's new source. Because
		// the filter stays set, each later call, including each getImage(), applies it again on
		// the already filtered pixels.
		try {
			bitmap = mFilter.apply(mImage);
		}
		catch (ZImgException e) {
			if (e.isOutOfMemory()) {
				// After an out-of-memory error, the file is reloaded at half resolution and the
				// filter is restarted on the new source, then applied once more.
				mSampleSize <<= 1; // 2x smaller
				load(mFilePath, mSampleSize);
				mFilter.term();
				mFilter.setSource(mImage);
				mFilter.init();
				bitmap = mFilter.apply(mImage);
			}
			else {
				throw e;
			}
		}
		
		// set result as image
		setImage(bitmap);
		
		// set image as source bitmap to filter
		mFilter.setSource(mImage);
		
		// return
		return bitmap;
	}
	
	// getFilterResult
	public Bitmap getFilterResult() throws ZImgException {
		// Unlike applyFilter(), this does not replace mImage, so the stored image stays
		// unfiltered.
		if (mFilter == null || mImage == null)
			return mImage;
		
		// apply filter to image
		Bitmap bitmap = mFilter.apply(mImage);
		
		// return
		return bitmap;
	}
	
	// setImage
	public void setImage(Bitmap bitmap) {
		// The bitmap passed in takes the place of mImage, and the previous one is freed.
		if (mImage != null) {
			BitmapMemory.free(mImage, "Image.setImage()");
			mImage = null;
		}
		mImage = bitmap;
		mWidth = bitmap.getWidth();
		mHeight = bitmap.getHeight();		
	}
	
	// getImage
	public Bitmap getImage() throws ZImgException {
		// This is not a plain getter: it runs applyFilter(), which can replace mImage.
		return applyFilter();		
	}
		
	// getAvailableSampleSize
	private int getAvailableSampleSize(int fullImageToTargetImageRatio) {
		
		// Without image info there is nothing to estimate, so no subsampling is used.
		if (mInfo == null)
			return 1;
		
		int width = mInfo.mWidth;
		int height = mInfo.mHeight;
		
		int sampleSize = 1;
		// The estimate is 4 bytes per pixel, and 24 MiB is held in reserve. For example, with a
		// ratio of 1 and 64 MiB of maxMemory, 4000x3000 needs 48,000,000 bytes, more than the
		// 41,943,040 available. Halving gives 2000x1500 at 12,000,000 bytes, so the sample size is
		// 2.
		long sizeInBytes = (long)width * height * 4 * fullImageToTargetImageRatio;
		long reserveMemory = 3 * 8 * 1024 * 1024;
		
		long maxMemory = Globals.maxMemory;
		while (maxMemory - reserveMemory < sizeInBytes) {		
			width >>= 1;
			height >>= 1;
			sizeInBytes = (long)width * height * 4 * fullImageToTargetImageRatio;
			sampleSize <<= 1;	// 2x	
		}

		return sampleSize;
	}
}
