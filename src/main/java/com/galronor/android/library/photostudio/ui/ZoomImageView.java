/*
 * An ImageView that shows a photo's thumbnail drawable and lets the user pan, pinch-zoom,
 * double-tap zoom, fling and, when allowed, rotate it, with an optional crop or card-frame
 * reticule drawn on top. All geometry lives in mCurrMatrix and is compared with mOrigMatrix, the
 * fit-to-view transform. Each gesture edits mCurrMatrix, then adjustScale and checkBounds
 * constrain it before setImageMatrix and invalidate apply it. Full-resolution pixels come from
 * Globals.mZoomWorker: requestFullBitmap starts a load, requestScaledBitmap asks for a render of
 * the current matrix, replies arrive in handleMessage through mZoomHandler, and onDraw lets the
 * worker paint over the thumbnail. Zoom gestures do nothing until setThumbLoaded(true), and most
 * geometry stays at zero until onSizeChanged has supplied the view size.
 */
package com.galronor.android.library.photostudio.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;
import android.widget.Scroller;

import com.galronor.android.library.photostudio.Globals;
import com.galronor.android.library.photostudio.R;
import com.galronor.android.library.photostudio.cards.CardFrames;
import com.galronor.android.library.photostudio.io.FileData;
import com.galronor.android.library.photostudio.io.ZoomWorker;

public class ZoomImageView extends ImageView implements Handler.Callback {
	/**
	 * Edge band in pixels where a touch-down is ignored on API 19 and up. It is read from
	 * Globals.res when the class is initialised, so Globals.res must be set before the class is
	 * first used.
	 */
	private static final int TOUCH_PADDING = Globals.res.getDimensionPixelOffset(R.dimen.touch_padding);

	public interface OnSwitchListener {
		void onSwitch(ZoomImageView view);
	}
	public interface OnFullBitmapLoadedListener {
		void onFullBitmapLoaded(boolean loaded);
	}
	
	/**
	 * View size, set only in onSizeChanged. Both are zero before the first layout, and
	 * requestScaledBitmap and loadFrameRectangle skip their work while either is zero.
	 */
	public int mWidth = 0;
	public int mHeight = 0;
	/**
	 * Intrinsic size of the current drawable in its own pixels; both matrices map from this space
	 * to the view.
	 */
	private int mImageWidth = 0;
	private int mImageHeight = 0;
	
	/**
	 * mCurrMatrix is the transform on screen; mOrigMatrix is the fit-centre one. Equality with
	 * mOrigMatrix is what means "not zoomed" for the switch gesture, the double-tap toggle and
	 * canScroll.
	 */
	private Matrix mCurrMatrix = new Matrix();
	private Matrix mOrigMatrix = new Matrix();
	
	/**
	 * Scratch array shared by every method that reads or writes matrix values.
	 * adjustCornerSideCollision works on whatever checkBounds last loaded into it, so the order of
	 * those calls matters.
	 */
	private float[] matrixValues = new float[9];
	/**
	 * mOrigScale is the fit scale. mFullScale multiplies it up to one full-resolution pixel per
	 * screen pixel. Example: a 400-wide thumbnail in an 800-wide view gives mOrigScale 2; with
	 * mFullWidth 4000, mFullScale = 0.5*4000/400 = 5, and 2*5 = 10 makes 400 thumbnail pixels span
	 * 4000 screen pixels.
	 */
	private float mOrigScale;
	private float mFullScale;
	
	private FlingRunnable mFlingRunnable = new FlingRunnable();

	private OnSwitchListener mOnSwitchListener;
	private OnFullBitmapLoadedListener mOnFullBitmapLoadedListener;
	
	private FileData mFile;
	
	/**
	 * Full-resolution width; zero means unknown. It is filled from the worker's size, the
	 * ZOOM_LOADED message or the file info.
	 */
	private int mFullWidth;
	
	/**
	 * mAllowRotate enables the rotate detector and switches adjustScale and checkBounds to
	 * crop-rectangle mode. mAngle is the accumulated rotation in degrees; the % 360 keeps it
	 * strictly between -360 and 360.
	 */
	private boolean mAllowRotate = false;
	private boolean mAllowInitRotate;
	private float mAngle = 0;
	
	/**
	 * Set by onScaleBegin so that a quick-scale drag started by a double tap does not also toggle
	 * the zoom when the finger lifts.
	 */
	private boolean mScaledAfterDoubleTap = false;
	
	private boolean mDrawCropReticule;
	private boolean mDrawFrameReticule;
	private float mCropAspectRatio;
	private float mCropReticleMarkerWidth;
	private float mCropReticleMarkerLength;
	private Rect mCropRect;
	private Rect mFrameRect;
	private CardFrames.CardFrame mFrame;
	private Bitmap mFrameBitmap;
	private Rect mFrameBitmapRect;
	private final Paint mCropReticlePaintBg = new Paint();
	private final Paint mCropReticlePaintCorners = new Paint();
	private final Paint mCropReticlePaintLines = new Paint();
	
	/**
	 * Latched on ACTION_DOWN and kept for the whole gesture, so a touch that starts in the edge
	 * band is ignored until the next down.
	 */
	private boolean mDeniedOnDown;
	
	/**
	 * Result of getCropParams. x and y are the crop rectangle's top-left relative to the image's
	 * translated origin, w and h the crop size in view pixels, a the angle in degrees, and s the
	 * displayed unrotated width divided by the worker's full width.
	 */
	public class CropParams {
		public float a;
		public int h;
		public float s;
		public int w;
		public int x;
		public int y;
	}
	
	/**
	 * mZoomRequested limits the full-bitmap load to one request per file; init(file) clears it
	 * when the file changes.
	 */
	private boolean mThumbLoaded = false;
	private boolean mZoomRequested = false;
	
	/**
	 * Callback handler for ZoomWorker replies. Handler(Callback) binds to the constructing
	 * thread's Looper, so replies are handled on that thread.
	 */
	private Handler mZoomHandler = new Handler(this);
	
	private boolean mLoaded = false;
	
	/**
	 * Set when a pinch-in at fit scale triggers the switch listener. onTouchEvent then swallows
	 * every event until init() clears the flag.
	 */
	public boolean mSwitching = false;

	/**
	 * Field initialisers, including the gesture detectors, run after super() returns, so init()
	 * can already use mScaleGestureDetector here.
	 */
	public ZoomImageView(Context context) 
	{
		super(context);
		initiateCropPaint();
		init();
	}

	public ZoomImageView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		initiateCropPaint();
		init();
	}
	
	public ZoomImageView(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
		initiateCropPaint();
		init();
	}
	/**
	 * The marker stroke is half the configured marker width. The line paint copies the corner
	 * paint and then uses stroke width 0, which Android draws as a one-pixel hairline.
	 */
	private void initiateCropPaint()
	{
		mCropReticlePaintBg.setStyle(Paint.Style.FILL);
		mCropReticlePaintBg.setColor(Globals.res.getColor(R.color.crop_mask_overlay));
		
		mCropReticleMarkerWidth = Globals.res.getDimensionPixelSize(R.dimen.crop_reticle_markerwidth) / 2;
		mCropReticleMarkerLength = Globals.res.getDimensionPixelSize(R.dimen.crop_reticle_markerlength);

		mCropReticlePaintCorners.setColor(Globals.res.getColor(R.color.crop_mask_markers));
		mCropReticlePaintCorners.setStrokeWidth(mCropReticleMarkerWidth);
		mCropReticlePaintCorners.setStrokeCap(Paint.Cap.SQUARE);
		mCropReticlePaintCorners.setStrokeJoin(Paint.Join.MITER);
		
		mCropReticlePaintLines.set(mCropReticlePaintCorners);
		mCropReticlePaintLines.setStrokeWidth(0);
	}
	/**
	 * Drives a fling through a Scroller in a virtual coordinate space and applies each frame's
	 * position change as a translation of mCurrMatrix.
	 */
	private class FlingRunnable implements Runnable
	{
		private Scroller mScroller;
		private int mLastFlingX;
		private int mLastFlingY;
		
		public boolean isFlinging = false;
	
		public FlingRunnable()
		{
			mScroller = new Scroller(getContext());
		}
	
		public void start(int velocityX,int velocityY)
		{
			// A fling with zero velocity on both axes is ignored.
			if (velocityX != 0 || velocityY !=0)
			{
				// Drops any frame still pending from a previous fling before starting over.
				removeCallbacks(this);
				int initX = 0;
				int initY = 0;
				// The scroller's bounds are 0 to MAX_VALUE, so a negative velocity starts at
				// MAX_VALUE to leave room to decrease; otherwise the lower bound would clamp it at
				// once.
				if (velocityX < 0)
					initX = Integer.MAX_VALUE;
				if (velocityY < 0)
					initY = Integer.MAX_VALUE;
				mLastFlingX = initX;
				mLastFlingY = initY;
				
				// dampen the fling velocity
				mScroller.fling(initX, initY,(int)(velocityX*0.7),(int)(velocityY*0.7), 0,Integer.MAX_VALUE, 0, Integer.MAX_VALUE);
				isFlinging = true;
				
				post(this);
			}
		}
		public void stop()
		{
			removeCallbacks(this);
			mScroller.forceFinished(true);
			isFlinging = false;
		}
		
		/**
		 * Each frame translates by the change since the last frame. The fling stops when the
		 * scroller ends or when checkBounds returns true, meaning both axes were clamped or the
		 * image snapped back to fit scale. On stop it requests a scaled bitmap, because
		 * requestScaledBitmap skips its work while a fling runs.
		 */
		@Override
		public void run() 
		{
			boolean more = mScroller.computeScrollOffset();
			int newX = mScroller.getCurrX();
			int newY = mScroller.getCurrY();
		
			int dx = newX - mLastFlingX;
			int dy = newY - mLastFlingY;

			mCurrMatrix.postTranslate(dx, dy);
			boolean scaleCheck = checkBounds();
			setImageMatrix(mCurrMatrix);
			invalidate();
			
			if (more && !scaleCheck)
			{
				mLastFlingX = newX;
				mLastFlingY = newY;
				post(this);
			}
			else
			{
				mScroller.forceFinished(true);
				isFlinging = false;
				requestScaledBitmap();
			}
		}
	}

	/**
	 * Rebuilds the fit matrix from the current drawable and resets the angle, optionally turning a
	 * portrait image by 90 degrees. With no drawable it returns after clearing mSwitching and
	 * leaves the old sizes in place.
	 */
	public void init()
	{
		if (Build.VERSION.SDK_INT >= 19) 
			mScaleGestureDetector.setQuickScaleEnabled(true);

		mSwitching = false;
		Drawable d = getDrawable();
	
		if (d == null)
			return;

		mImageWidth = d.getIntrinsicWidth();
		mImageHeight = d.getIntrinsicHeight();
			
		initMatrix();
			
		mCurrMatrix.set(mOrigMatrix);
		mAngle = 0;
		adjustScale();
		checkBounds();
		
		centerImage();
		// Portrait means the width is smaller than the height; square and landscape images are not
		// turned.
		if (mAllowInitRotate)
			if (mImageWidth < mImageHeight)
				rotate(90);
		
		setImageMatrix(mCurrMatrix);
		invalidate();
	}
	
	
	public void init(FileData file)
	{
		init(file, false);
	}
	
	/**
	 * Load state is reset only when the file reference changes or forceSameFile is set.
	 * Re-initialising with the same reference keeps mLoaded and mZoomRequested, so an earlier full
	 * load stays in use.
	 */
	public void init(FileData file, boolean forceSameFile)
	{
		if (forceSameFile || mFile != file)
		{
			mZoomRequested = false;
			mLoaded = false;
			mFullWidth = 0;
		}
		mFile = file;
		init();
	}

	@Override
	public void setImageDrawable(Drawable drawable)
	{
		super.setImageDrawable(drawable);
		// ImageView's constructor sets a layout's image before this view's fields exist; the
		// constructor's init() takes it up.
		if (mScaleGestureDetector != null)
			checkDrawable(drawable);
	}

	@Override
	public void setImageResource(int resId)
	{
		super.setImageResource(resId);
		checkDrawable(getDrawable());
	}
	
	/**
	 * Takes the full width from the worker when it reports a size. If the drawable's intrinsic
	 * size differs from the cached one, it does a full init(); otherwise it only recomputes
	 * mFullScale for the new full width.
	 */
	private void checkDrawable(Drawable drawable)
	{
		Pair<Integer, Integer> size = Globals.mZoomWorker.getSize();
		if (size != null)
			mFullWidth =  size.first;
		
		if (drawable != null)
			if (drawable.getIntrinsicWidth() != mImageWidth || drawable.getIntrinsicHeight() != mImageHeight)
			{
				init();
				return;
			}
		mFullScale = (1 / mOrigScale) * ((float)mFullWidth) / ((float)mImageWidth);
	}
	
	/**
	 * Fit-centre means scale = min(mWidth/mImageWidth, mHeight/mImageHeight), centred. Example:
	 * 400x300 into an 800x800 view gives scale 2, an 800x600 image, and a y offset of 100.
	 * mFullScale depends on this scale, so it is recomputed here.
	 */
	private void initMatrix()
	{
		RectF src = new RectF(0,0,mImageWidth,mImageHeight);
		RectF dst = new RectF(0,0,mWidth,mHeight);

		mOrigMatrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
		mOrigMatrix.getValues(matrixValues);
		mOrigScale = matrixValues[Matrix.MSCALE_X];
		mFullScale = (1 / mOrigScale) * ((float)mFullWidth) / ((float)mImageWidth);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		
		mWidth = w;
		mHeight = h;
	
	
		// The rectangles of a shown reticule depend on the view size, so they are rebuilt here.
		if (mCropAspectRatio != 0 && mDrawCropReticule)
			if (mDrawFrameReticule)
				loadFrameRectangle(mFrame);
			else
				loadCropRectangle();
		
		// This must be read before initMatrix replaces mOrigMatrix. A fitted view is re-fitted to
		// the new size; a zoomed one keeps its transform and is only constrained.
		boolean fitted = mCurrMatrix.equals(mOrigMatrix);
		
		initMatrix();
	
		if (fitted)
		{
			mCurrMatrix.set(mOrigMatrix);
			mAngle = 0;
		}
		
		adjustScale();
		checkBounds();
		
		setImageMatrix(mCurrMatrix);
		
		requestScaledBitmap();
	}

	/**
	 * super.onDraw paints the thumbnail through the image matrix, the worker paints its
	 * full-resolution pixels over it with the same matrix, and the reticule goes on top.
	 */
	@Override
	protected void onDraw(Canvas canvas) 
	{
		super.onDraw(canvas);

		Globals.mZoomWorker.draw(mFile, canvas, mCurrMatrix);
		
		if (mDrawCropReticule)
		{
			// Despite their names, left and top hold the view's right and bottom edges. The four
			// rectangles shade everything outside the crop rectangle.
			float left = mWidth;
			float top = mHeight;
			float cleft = mCropRect.left;
			float cright = mCropRect.right;
			float ctop = mCropRect.top;
			float cbottom = mCropRect.bottom;
			canvas.drawRect(0, 0, left, ctop,mCropReticlePaintBg);
			canvas.drawRect(0,cbottom,left,top,mCropReticlePaintBg);
			canvas.drawRect(0,ctop,cleft,cbottom,mCropReticlePaintBg);
			canvas.drawRect(cright,ctop,left,cbottom,mCropReticlePaintBg);
			
			if (mDrawFrameReticule)
			{
				if (mFrameBitmap != null)
					canvas.drawBitmap(mFrameBitmap, mFrameBitmapRect, mFrameRect, null);
			}
			else
			{
				// The corner and side markers sit OFFSET outside the crop edges, so they frame the
				// rectangle without covering it. The ±1 and +2 extend the ends by a pixel so the
				// stroked segments meet at the corners.
				float OFFSET = mCropReticleMarkerWidth;
				float exLeft = (cleft-OFFSET);
				float exRight = (cright+OFFSET)-1;
				float exTop = (ctop-OFFSET);
				float exBottom = (cbottom+OFFSET)-1;
				float len = mCropReticleMarkerLength;
				
				// draw corner markers
				canvas.drawLine(exLeft-1, exTop, cleft+len, exTop, mCropReticlePaintCorners);			    
				canvas.drawLine(exLeft, exTop-1, exLeft, ctop+len, mCropReticlePaintCorners);
				
				canvas.drawLine(cright-len, exTop, exRight+1, exTop, mCropReticlePaintCorners);
				canvas.drawLine(exRight, exTop-1, exRight, ctop+len, mCropReticlePaintCorners);
				
				canvas.drawLine(exLeft-1, exBottom, cleft+len, exBottom, mCropReticlePaintCorners);
				canvas.drawLine(exLeft, cbottom-len, exLeft, exBottom+1, mCropReticlePaintCorners);
				
				canvas.drawLine(cright-len, exBottom, exRight+1, exBottom, mCropReticlePaintCorners);
				canvas.drawLine(exRight, cbottom-len, exRight, exBottom+2, mCropReticlePaintCorners);
				
				float rectw = cright - cleft;
				float recth = cbottom - ctop;
				
				// draw side markers
				float posY = len/2;
				// Despite its name, posX here is the vertical midpoint of the left and right
				// sides, and posY is half a marker's length.
				float posX = recth/2+ctop;
				canvas.drawLine(exLeft, posX - posY, exLeft, posX + posY, mCropReticlePaintCorners);
				canvas.drawLine(exRight, posX - posY, exRight, posX + posY, mCropReticlePaintCorners);

				posX = rectw/2+cleft;
				canvas.drawLine(posX - posY, exTop, posX + posY, exTop, mCropReticlePaintCorners);
				canvas.drawLine(posX - posY, exBottom, posX + posY, exBottom, mCropReticlePaintCorners);
				
				// draw thirds grid
				canvas.drawLine(cleft+(rectw/3), ctop, cleft+(rectw/3), cbottom, mCropReticlePaintLines);
				canvas.drawLine(cleft+(rectw/3)+(rectw/3), ctop, cleft+(rectw/3)+(rectw/3), cbottom, mCropReticlePaintLines);
				canvas.drawLine(cleft, ctop+(recth/3), cright, ctop+(recth/3), mCropReticlePaintLines);
				canvas.drawLine(cleft, ctop+(recth/3)+(recth/3), cright, ctop+(recth/3)+(recth/3), mCropReticlePaintLines);
			}
		}
	}

	public void setOnSwitchListener(OnSwitchListener listener)
	{
		mOnSwitchListener = listener;
	}
	
	public void setOnFullBitmapLoadedListener(OnFullBitmapLoadedListener listener)
	{
		mOnFullBitmapLoadedListener = listener;
	}
	
	/**
	 * Returns false when there is no file or it is still downloading. At most one load is sent per
	 * file until init(file) clears mZoomRequested; later calls still return true.
	 */
	public boolean requestFullBitmap()
	{
		boolean success = mFile != null && !mFile.downloadingFile;
		
		if (!mZoomRequested && success)
		{
			mZoomRequested = true;
			Globals.mZoomWorker.requestLoad(mFile, mZoomHandler);
		}
		
		return success;
	}
	
	public boolean isLoaded()
	{
		return mLoaded;
	}
	
	/**
	 * Only acts after a successful full load that this view requested, with no fling running and a
	 * laid-out view. The worker renders the region for the current matrix and angle, then replies
	 * with ZOOM_DONE.
	 */
	public void requestScaledBitmap()
	{
		if (mLoaded && mZoomRequested && !mFlingRunnable.isFlinging)
			if (mWidth != 0 && mHeight != 0)
				Globals.mZoomWorker.requestZoom(mCurrMatrix, mImageWidth, mWidth, mHeight, mAngle, mZoomHandler);
	}
	

	private ScaleGestureDetector mScaleGestureDetector = new ScaleGestureDetector(getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener()
	{
		float maxScale;
		boolean gotImage;
		
		@Override
		public boolean onScaleBegin(ScaleGestureDetector scaleGestureDetector)
		{
			// Before the thumbnail loads, the gesture is still accepted, but onScale rejects every
			// step because gotImage stays unset.
			if (!mThumbLoaded)
				return true;
			
			gotImage = requestFullBitmap();
			// Caps the zoom at the full-resolution 1:1 scale times a quarter of the smaller view
			// side. Example: a 1:1 scale of 10 in an 800x1200 view caps MSCALE_X at 10*800/4 =
			// 2000.
			maxScale = mOrigScale*mFullScale*(mWidth < mHeight ? mWidth : mHeight)/4f;
			mScaledAfterDoubleTap = true;
			return true;
		}

		@Override
		public boolean onScale(ScaleGestureDetector scaleGestureDetector)
		{
			float scale = scaleGestureDetector.getScaleFactor();
				
			// At fit scale, shrinking is refused. Returning false makes the detector keep its
			// earlier span, so the factor keeps building across events and a slow pinch still
			// drops below 0.9, which triggers the switch.
			if (mCurrMatrix.equals(mOrigMatrix) && scale < 1)
			{
				if (scale < 0.9 && mOnSwitchListener != null)
				{
					mSwitching = true;
					mOnSwitchListener.onSwitch(ZoomImageView.this);
				}
				return false;
			}

			if (!mThumbLoaded || !gotImage)
				return false;
			
			mCurrMatrix.getValues(matrixValues);
			// Growing past maxScale is dropped; returning true resets the detector's baseline, so
			// the blocked growth does not pile up.
			if (scale > 1)
				if (matrixValues[Matrix.MSCALE_X]*scale > maxScale)
					return true;
			
			mCurrMatrix.postScale(scale, scale, scaleGestureDetector.getFocusX(), scaleGestureDetector.getFocusY());

			adjustScale();
			checkBounds();
			setImageMatrix(mCurrMatrix);
			invalidate();
			return true;
        }
    });
	
	private GestureDetector mGestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener()
	{
		private int mLastPointerCount;
		
		@Override
		public boolean onDown(MotionEvent motionEvent)
		{
			mLastPointerCount = 0;
			mFlingRunnable.stop();
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent start,MotionEvent current,float dx,float dy)
		{
			// mLastPointerCount is reset to 0 in onDown, so the first scroll event of every
			// gesture is dropped; later ones are dropped only when the finger count changes.
			int pointerCount = mLastPointerCount;
			mLastPointerCount = current.getPointerCount();
			if (current.getPointerCount() != pointerCount)
			{
				// discard event if pointer count changed in last two calls - needed
				// for proper scrolling during scale/movement transition
				return false;
			}

			mCurrMatrix.postTranslate(-dx, -dy);
			checkBounds();
			setImageMatrix(mCurrMatrix);
			invalidate();

			return true;
		}
		@Override
		public boolean onSingleTapConfirmed(MotionEvent motionEvent) 
		{
			performClick();
			return true;
		}
		
		// The toggle acts only on the UP of the second tap, and only if no scale gesture began
		// after its DOWN. At fit scale it zooms to the full 1:1 scale around the tap point;
		// otherwise it returns to the fit matrix and clears the angle.
		@Override
		public boolean onDoubleTapEvent (MotionEvent motionEvent)
		{
			if (!mThumbLoaded)
				return true;
			
			if (motionEvent.getAction() == MotionEvent.ACTION_DOWN)
				mScaledAfterDoubleTap = false;
			
			if (motionEvent.getAction() == MotionEvent.ACTION_UP && !mScaledAfterDoubleTap)
			{
				if (mOrigMatrix.equals(mCurrMatrix))
				{
					// With no file, or a file still downloading, the double tap leaves the image
					// fitted.
					if (!requestFullBitmap())
						return true;
					
					mCurrMatrix.postScale(mFullScale, mFullScale,motionEvent.getX(),motionEvent.getY());
					adjustScale();
					checkBounds();
				}
				else 
				{
					mCurrMatrix.set(mOrigMatrix);
					mAngle = 0;
				}
				setImageMatrix(mCurrMatrix);
				invalidate();
			}
			return true;
		}
		@Override
		public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) 
		{
			mFlingRunnable.start((int)velocityX, (int)velocityY);
			return true;
		}
	});
	
	/**
	 * True whenever the image is zoomed, moved or rotated away from the fit matrix.
	 */
	public boolean canScroll()
	{
		return !mOrigMatrix.equals(mCurrMatrix);
	}
	
	private RotateGestureDetector mRotateGestureDetector = new RotateGestureDetector(new RotateGestureDetector.SimpleRotateGestureListener()
	{
		@Override
		public boolean onRotate(RotateGestureDetector rotateDetector)
		{
			// The angle is taken as a degree delta since the last event. It is added to mAngle and
			// applied about the gesture focus.
			float delta = (float)rotateDetector.getAngle();
			mAngle += delta;
			mAngle %= 360;
			mCurrMatrix.postRotate(delta, rotateDetector.getFocusX(), rotateDetector.getFocusY());
			
			adjustScale();
			checkBounds();
			
			setImageMatrix(mCurrMatrix);
			invalidate();
			return true;
		}
	});
	
	/**
	 * Turning rotation off undoes mAngle about the origin, and checkBounds then places the image
	 * using the non-rotating rules.
	 */
	public void setAllowRotate(boolean allow)
	{
		mAllowRotate = allow;
		if (!mAllowRotate)
		{
			mCurrMatrix.postRotate(-mAngle);
			checkBounds();
			setImageMatrix(mCurrMatrix);
			mAngle = 0;
		}
	}
	
	public void setAllowInitRotate(boolean allow)
	{
		mAllowInitRotate = allow;
	}
	
	
	/**
	 * Rotates about the view centre and constrains the result. Unlike the gesture handlers, it
	 * does not call setImageMatrix.
	 */
	public void rotate(float angle)
	{
		mAngle+=angle;
		mAngle %= 360;
		mCurrMatrix.postRotate(angle,mWidth/2,mHeight/2);
		
		adjustScale();
		checkBounds();
		invalidate();
	}
	
	/**
	 * The unrotated scaled size decides the case. If it fits the view within one pixel, the
	 * rotation is restored and nothing else changes. Otherwise the image shifts by half its
	 * overflow; a 1000-wide image in an 800-wide view moves 100 left.
	 */
	public void centerImage()
	{
		mCurrMatrix.postRotate(-mAngle);
		mCurrMatrix.getValues(matrixValues);
		float width = mImageWidth*matrixValues[Matrix.MSCALE_X];
		float height = mImageHeight*matrixValues[Matrix.MSCALE_Y];
		if (width <= mWidth + 1 && height <= mHeight + 1)
		{
			mCurrMatrix.postRotate(mAngle);
			return;
		}
		
		mCurrMatrix.postTranslate(-(width - mWidth) / 2.f,-(height - mHeight) / 2.f);
		mCurrMatrix.postRotate(mAngle,mWidth/2,mHeight/2);
		adjustScale();
		checkBounds();
		invalidate();	
	}


	public void showCropReticule(float aspectRatio)
	{
		// A ratio of 0 hides the reticule and clears the crop rectangle; any other ratio is width
		// divided by height.
		mDrawCropReticule = aspectRatio != 0;
		if (mDrawCropReticule)
		{
			mCropAspectRatio = aspectRatio;
			loadCropRectangle();
		}
		else
			mCropRect=null;
		
		adjustScale();
		checkBounds();
		invalidate();
	}
	public void switchCropAspectRatio()
	{
		// Flips portrait and landscape: 1.5 becomes about 0.667. It assumes a non-zero ratio is
		// already set.
		mCropAspectRatio = 1/mCropAspectRatio;
		loadCropRectangle();

		adjustScale();
		checkBounds();
		invalidate();
	}
	/**
	 * Sets only the matrices and the angle; refresh() or a later setImageMatrix call puts the
	 * result on screen.
	 */
	public void resetZoom()
	{
		initMatrix();
		mCurrMatrix.set(mOrigMatrix);
		mAngle = 0;
	}
	
	/**
	 * The translation is read from the rotated matrix, while the scale comes from the unrotated
	 * one. Example: translation (-300,-200) with the crop rectangle at left 100, top 150 gives x =
	 * 400, y = 350. It needs a crop rectangle and a non-null worker size.
	 */
	public CropParams getCropParams()
	{
		mCurrMatrix.getValues(matrixValues);
		
		int x = (int)(-matrixValues[Matrix.MTRANS_X]);
		int y = (int)(-matrixValues[Matrix.MTRANS_Y]);
		
		mCurrMatrix.postRotate(-mAngle);
		mCurrMatrix.getValues(matrixValues);
		mCurrMatrix.postRotate(mAngle);

		Pair<Integer, Integer> res = Globals.mZoomWorker.getSize();
		float scale = (matrixValues[Matrix.MSCALE_X]*mImageWidth)/res.first;
		
		CropParams params = new CropParams();
		params.x = x + mCropRect.left;
		params.y = y + mCropRect.top;
		params.w = mCropRect.right - mCropRect.left;
		params.h = mCropRect.bottom - mCropRect.top;

		params.a = mAngle;
		params.s = scale;
		return params;
	}
	/**
	 * Uses the full padded width, then shrinks to fit the padded height. Example: a 1080x1920 view
	 * with padding 40 and ratio 1.5 gives 1000x666, placed at (40, 627).
	 */
	private void loadCropRectangle()
	{
		int padding = Globals.res.getDimensionPixelSize(R.dimen.crop_reticle_padding);
		int rw = mWidth-2*padding;
		int rh = (int)(rw/mCropAspectRatio);
		if (rh > mHeight-2*padding) {
			rh = mHeight-2*padding;
			rw = (int)(rh*mCropAspectRatio);
		}
		
		int startX = (mWidth-rw)/2;
		int startY = (mHeight-rh)/2;
		mCropRect = new Rect(startX, startY, startX+rw, startY+rh);
	}

	public void showFrameReticule(CardFrames.CardFrame frame)
	{
		// A null frame hides both the frame and the crop reticule.
		mDrawFrameReticule = mDrawCropReticule = frame != null;
		
		if (mDrawFrameReticule)
		{
			mFrameBitmap = frame.getBitmap(Globals.res);
			if (mFrameBitmap != null)
				mFrameBitmapRect = new Rect(0, 0, mFrameBitmap.getWidth(), mFrameBitmap.getHeight());
			mCropAspectRatio = 1.4096774f;
			mFrame = frame;
			loadFrameRectangle(frame);
		}
		else
			mCropRect=null;

		adjustScale();
		checkBounds();
		invalidate();
	}
	
	/**
	 * Fits a rectangle of a fixed ratio to the view's full width or height, then insets the crop
	 * rectangle by the frame's paddings. Example: in a 1080x1920 view the fixed ratio is above
	 * 0.5625, so rw = 1080 and rh = (int)(1080/1.4096774) = 766, and startY = 577.
	 */
	private void loadFrameRectangle(CardFrames.CardFrame frame)
	{
		if (mWidth == 0 || mHeight == 0)
			return;
		
		float aspectRatio = 1.4096774f;
		
		float screenAspectRatio = (float)mWidth/mHeight;
		
		int rw, rh;
		if (aspectRatio > screenAspectRatio)
		{
			rh = (int)(mWidth/aspectRatio);
			rw = mWidth;
		}
		else
		{
			rw = (int)(mHeight*aspectRatio);
			rh = mHeight;
		}
		
		// The crop ratio then follows the frame's own width and height, not the fixed ratio used
		// for the outer rectangle.
		mCropAspectRatio = (float)frame.width/frame.height;
		
		int startX = (mWidth-rw)/2;
		int startY = (mHeight-rh)/2;
		
		mFrameRect = new Rect(startX, startY, startX+rw, startY+rh);
		
		// The frame paddings are fractions: paddingLeft*CARD_WIDTH*factor equals paddingLeft*rw.
		float factor = rw/(float)CardFrames.CARD_WIDTH;
		int paddingLeft = (int)(frame.paddingLeft*CardFrames.CARD_WIDTH*factor);
		int paddingTop = (int)(frame.paddingTop*CardFrames.CARD_HEIGHT*factor);
		int paddingRight = (int)(frame.paddingRight*CardFrames.CARD_WIDTH*factor);
		int paddingBottom = (int)(frame.paddingBottom*CardFrames.CARD_HEIGHT*factor);
		
		mCropRect = new Rect(startX+paddingLeft, startY+paddingTop, startX+rw-paddingRight, startY+rh-paddingBottom);
	}
	
	/**
	 * Returns the live matrix itself; changes made by the caller affect this view.
	 */
	public Matrix getCurrentMatrix()
	{
		return mCurrMatrix;
	}
	
	/**
	 * Stores the caller's Matrix object itself, so the view and the caller share it from then on.
	 */
	public void setCurrentMatrix(Matrix matrix)
	{
		mCurrMatrix = matrix;
		adjustScale();
		checkBounds();
		
		setImageMatrix(mCurrMatrix);
		invalidate();
	}
	
	public void refresh()
	{
		setImageMatrix(mCurrMatrix);
		invalidate();
	}
	
	public void requestFullBitmapIfZoomed()
	{
		if (!mCurrMatrix.equals(mOrigMatrix))
			requestFullBitmap();
	}
	/**
	 * Only in rotation mode with a crop rectangle. pw and ph are the bounding box of the crop
	 * rectangle turned by mAngle. Example: a 300x400 crop at 0 degrees gives pw 300, ph 400; at 90
	 * degrees, 400 and 300. If the unrotated image is narrower or shorter than that, it is scaled
	 * up by the larger shortfall.
	 */
	private void adjustScale()
	{
		if (!mAllowRotate)
			return;
		
		if (mCropRect == null)
			return;
			
		double cropWidth=Math.abs(mCropRect.right-mCropRect.left);
		double cropHeight=Math.abs(mCropRect.bottom-mCropRect.top);
		
		double cropDiagonal = Math.sqrt(cropHeight*cropHeight + cropWidth*cropWidth);
		double cropAngle = Math.atan(cropHeight/cropWidth);
		
		double rotAngle = Math.toRadians(mAngle);
		
		double p1 = Math.abs(cropDiagonal*Math.cos(rotAngle+cropAngle));
		double p2 = Math.abs(cropDiagonal*Math.sin(rotAngle+cropAngle));
		double p3 = Math.abs(cropDiagonal*Math.cos(rotAngle-cropAngle));
		double p4 = Math.abs(cropDiagonal*Math.sin(rotAngle-cropAngle));
		
		double pw = Math.max(p1,p3);
		double ph = Math.max(p2, p4);

		double widthRatio = 0;
		double heightRatio = 0;
		
		mCurrMatrix.postRotate(-mAngle);
		mCurrMatrix.getValues(matrixValues);
		
		float width = mImageWidth*matrixValues[Matrix.MSCALE_X];
		float height = mImageHeight*matrixValues[Matrix.MSCALE_Y];
		
		if (pw > width)
			widthRatio = pw/width;

    	if (ph > height)
    		heightRatio = ph/height;
    	
	    if (widthRatio > 0 || heightRatio > 0)
	    {
	    	double ratio = Math.max(widthRatio,heightRatio);
	    	// Only the scale entries change, with the translation left as it was, so the image
	    	// grows from its top-left corner; checkBounds then moves it back over the crop.
	    	matrixValues[Matrix.MSCALE_X] *= ratio;
	    	matrixValues[Matrix.MSCALE_Y] *= ratio;
	    	mCurrMatrix.setValues(matrixValues);
	    }
	    mCurrMatrix.postRotate(mAngle);	
	}

	/**
	 * Corners are offsets from the image's top-left, shifted by the translation in matrixValues.
	 * The measured crop corner is projected onto the side's line, and rpts points from the corner
	 * to that foot. When a case matches, the translation moves by -rpts so the side passes through
	 * the corner. Example at 0 degrees: left side (0,0)->(0,H) and corner (-10,5) give rpts
	 * (10,0), case4, so the image shifts 10 left. A corner at (10,5) matches no case.
	 */
	private void adjustCornerSideCollision(double measuredCornerX, double measuredCornerY,
										   double leftCornerX, double leftCornerY, 
										   double rightCornerX, double rightCornerY)
	{
		float imagePosX=matrixValues[Matrix.MTRANS_X];
		float imagePosY=matrixValues[Matrix.MTRANS_Y];

		leftCornerX+=imagePosX;
		leftCornerY+=imagePosY;
		rightCornerX+=imagePosX;
		rightCornerY+=imagePosY;
		
		double sideVectorX = rightCornerX-leftCornerX;
		double sideVectorY = rightCornerY-leftCornerY;
		
		double vlen = Math.sqrt(sideVectorX*sideVectorX+sideVectorY*sideVectorY);
		sideVectorX/=vlen;
		sideVectorY/=vlen;
		
		double rcVectorX = measuredCornerX-leftCornerX;
		double rcVectorY = measuredCornerY-leftCornerY;
		
		double rctp = rcVectorX*sideVectorX+rcVectorY*sideVectorY;
		double rptsVectorX = leftCornerX+rctp*sideVectorX;
		double rptsVectorY = leftCornerY+rctp*sideVectorY;
		rptsVectorX-=measuredCornerX;
		rptsVectorY-=measuredCornerY;
		
		// The sign tests pick out a corner on the outer side of the edge for each direction
		// quadrant the side can point along.
		boolean case1 = (sideVectorX <= 0 && sideVectorY <=0 && rptsVectorX <= 0 && rptsVectorY >= 0);
		boolean case2 = (sideVectorX <= 0 && sideVectorY >=0 && rptsVectorX >= 0 && rptsVectorY >= 0);
		boolean case3 = (sideVectorX >= 0 && sideVectorY <=0 && rptsVectorX <= 0 && rptsVectorY <= 0);
		boolean case4 = (sideVectorX >= 0 && sideVectorY >=0 && rptsVectorX >= 0 && rptsVectorY <= 0);

		if (case1 || case2 || case3 || case4)
		{
			matrixValues[Matrix.MTRANS_X]-=rptsVectorX;
			matrixValues[Matrix.MTRANS_Y]-=rptsVectorY;
		}
	}
	
	/**
	 * In rotation mode it moves the image until it covers the crop rectangle and always returns
	 * false. Otherwise it snaps back to fit scale when zoomed out, or centres or clamps each axis,
	 * and returns true only when both axes were adjusted; the fling uses that to stop.
	 */
	private boolean checkBounds()
	{
		// The 'Magic' part of image rotation, what it basicly does is checks if rotated image
		// fully covers the crop rectangle.
		// If not, it finds appropriate image 'collision point' and repositions the image.
		if (mAllowRotate && mCropRect != null)
		{
			double imageWidth;
			double imageHeight;

			// Image size without the rotation
			mCurrMatrix.postRotate(-mAngle);
			mCurrMatrix.getValues(matrixValues);
			
			imageWidth = mImageWidth*matrixValues[Matrix.MSCALE_X];
			imageHeight = mImageHeight*matrixValues[Matrix.MSCALE_Y];
			
			mCurrMatrix.postRotate(mAngle);
			mCurrMatrix.getValues(matrixValues);

			double angle=Math.toRadians(mAngle);
			double cosa=Math.cos(angle);
			double sina=Math.sin(angle);
			
			// Rotated image corners relative to its upper-left corner
			double widthX = imageWidth*cosa;
			double widthY = imageWidth*sina;
			double heightX = -imageHeight*sina;
			double heightY = imageHeight*cosa;
			double diagX = widthX+heightX;
			double diagY = widthY+heightY;

			// Push each crop corner back inside every image side
			adjustCornerSideCollision(mCropRect.left, mCropRect.top,0,    0,    heightX, heightY);
			adjustCornerSideCollision(mCropRect.left, mCropRect.top,heightX, heightY, diagX,   diagY);
			adjustCornerSideCollision(mCropRect.left, mCropRect.top,diagX,   diagY,   widthX,  widthY);
			adjustCornerSideCollision(mCropRect.left, mCropRect.top,widthX,  widthY,  0,      0);

			adjustCornerSideCollision(mCropRect.left, mCropRect.bottom, 0,    0,    heightX, heightY);
			adjustCornerSideCollision(mCropRect.left, mCropRect.bottom, heightX, heightY, diagX,   diagY);
			adjustCornerSideCollision(mCropRect.left, mCropRect.bottom, diagX,   diagY,   widthX,  widthY);
			adjustCornerSideCollision(mCropRect.left, mCropRect.bottom, widthX,  widthY,  0,      0);

			adjustCornerSideCollision(mCropRect.right, mCropRect.bottom, 0,    0,    heightX, heightY);
			adjustCornerSideCollision(mCropRect.right, mCropRect.bottom, heightX, heightY, diagX,   diagY);
			adjustCornerSideCollision(mCropRect.right, mCropRect.bottom, diagX,   diagY,   widthX,  widthY);
			adjustCornerSideCollision(mCropRect.right, mCropRect.bottom, widthX,  widthY,  0,      0);

			adjustCornerSideCollision(mCropRect.right, mCropRect.top, 0,    0,    heightX, heightY);
			adjustCornerSideCollision(mCropRect.right, mCropRect.top, heightX, heightY, diagX,   diagY);
			adjustCornerSideCollision(mCropRect.right, mCropRect.top, diagX,   diagY,   widthX,  widthY);
			adjustCornerSideCollision(mCropRect.right, mCropRect.top, widthX,  widthY,  0,      0);

			mCurrMatrix.setValues(matrixValues);
			return false;
		}
		
		float scale, dw, dh;
		
		mCurrMatrix.getValues(matrixValues);
		scale = matrixValues[Matrix.MSCALE_X];
		
		
		// Any zoom at or below fit scale snaps to the fit matrix, clearing pan and rotation.
		if (mOrigScale >= scale)
		{
			mCurrMatrix.set(mOrigMatrix);
			return true;
		}

		boolean x = false;
		boolean y = false;
		dw = mImageWidth * matrixValues[Matrix.MSCALE_X];
		int w = mWidth;
		
		if (w > dw)
		{
			matrixValues[Matrix.MTRANS_X] = (w - dw) / 2.f;
			x = true;
		}
		else if (matrixValues[Matrix.MTRANS_X] > 0)
		{
			matrixValues[Matrix.MTRANS_X]=0;
			x = true;
		}
		else if (matrixValues[Matrix.MTRANS_X] - w < -dw)
		{
			matrixValues[Matrix.MTRANS_X] = w - dw;
			x = true;
		}
		
		dh = mImageHeight * matrixValues[Matrix.MSCALE_Y];
		int h = mHeight;
		
		if (h > dh)
		{
			matrixValues[Matrix.MTRANS_Y] = (h - dh) / 2.f;
			y = true;
		}
		else if (matrixValues[Matrix.MTRANS_Y] > 0)
		{
			matrixValues[Matrix.MTRANS_Y] = 0;
			y = true;
		}
		else if (matrixValues[Matrix.MTRANS_Y] - h < -dh)
		{
			matrixValues[Matrix.MTRANS_Y] = h - dh;
			y = true;
		}

		// Whole-pixel translations are used when not rotating.
		matrixValues[Matrix.MTRANS_X] = Math.round(matrixValues[Matrix.MTRANS_X]);
		matrixValues[Matrix.MTRANS_Y] = Math.round(matrixValues[Matrix.MTRANS_Y]);
		
		mCurrMatrix.setValues(matrixValues);
		
		return x && y;
	}
	
	/**
	 * Swallows everything while switching. On API 19 and up, a gesture that starts within
	 * TOUCH_PADDING of any edge is ignored until the next down. The scale and gesture detectors
	 * see every other event; the rotate detector sees them only when rotation is allowed.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (mSwitching)
		{
			mDeniedOnDown = true;
			return true;
		}
		
		if (event.getAction() == MotionEvent.ACTION_DOWN)
		{
			mDeniedOnDown =
					Build.VERSION.SDK_INT >= 19 &&
					(event.getY() < TOUCH_PADDING || event.getY() > mHeight - TOUCH_PADDING ||
					event.getX() < TOUCH_PADDING || event.getX() > mWidth - TOUCH_PADDING);
		}
		
		if (mDeniedOnDown)
			return true;
		
		boolean ret1 = mScaleGestureDetector.onTouchEvent(event);
		boolean ret2 = mGestureDetector.onTouchEvent(event);
		boolean ret3 = false;
		if (mAllowRotate)
		{
			ret3 = mRotateGestureDetector.onTouchEvent(event);
		}
			
		// The full-resolution render is requested once, when the finger lifts after a handled
		// gesture, not on every move.
		if (event.getAction() == MotionEvent.ACTION_UP && (ret1||ret2))
			requestScaledBitmap();

    	return ret1 || ret2 || ret3;
	}

	@Override
	public boolean handleMessage(Message msg) 
	{
		switch (msg.what)
		{
			// arg1 == 0 means success, and obj then carries the full width as an Integer. The
			// listener hears about failures too.
			case ZoomWorker.ZOOM_LOADED: // full bitmap load finished
				mLoaded = msg.arg1 == 0;
				
				if (mOnFullBitmapLoadedListener != null)
					mOnFullBitmapLoadedListener.onFullBitmapLoaded(mLoaded);
				
				if (mLoaded)
				{
					mFullWidth = (Integer)msg.obj;
					mFullScale = (1 / mOrigScale) * ((float)mFullWidth) / ((float)mImageWidth);
					if (mThumbLoaded)
						requestScaledBitmap();
				}
				break;
			// A render with arg1 == 0 triggers a redraw so onDraw shows the new pixels; other
			// results are ignored.
			case ZoomWorker.ZOOM_DONE: // zoom finished
				if (msg.arg1 == 0)
					invalidate();
				break;
			default:
				throw new IllegalArgumentException("Unknown message for zoom " + msg.what);
		}
		return true;
	}
	
	/**
	 * When the full width is still unknown, it falls back to the file info's width, so init(file)
	 * must have set mFile before this is called with true.
	 */
	public void setThumbLoaded(boolean loaded)
	{
		mThumbLoaded = loaded;
		
		if (mThumbLoaded && mFullWidth == 0)
		{
			mFullWidth = mFile.info.mWidth;
			mFullScale = (1 / mOrigScale) * ((float)mFullWidth) / ((float)mImageWidth);
		}
	}
}
