/*
 * Fits a photo into a rectangular area of a frame bitmap and draws the frame over it, giving a new
 * bitmap of the frame's size. setFrame must come first because it fixes the output size, then
 * findFrameArea or the four-argument process fills the area fields, and setImage supplies the
 * photo. process centre-crops the photo to the area's aspect ratio before scaling it into place.
 */
package com.galronor.android.library.photostudio.img;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Log;

import com.galronor.android.library.photostudio.R;

public class Postcard
{
	/**
	 * Output size, copied from the frame in setFrame; process rejects zero or negative values.
	 */
	private int mWidth;
	private int mHeight;
	private Bitmap mFrame;
	private Bitmap mImage;
	public int mAreaX;
	public int mAreaY;
	public int mAreaWidth;
	public int mAreaHeight;
		
	public Postcard()
	{
	}
	
	public void setImage(Bitmap image)
	{
		mImage = image;
	}
	
	public void setFrame(Bitmap frame)
	{
		mFrame = frame;
		
		mWidth = mFrame.getWidth();
		mHeight = mFrame.getHeight();		
	}
	
	public void findFrameArea() 
		throws ZImgException
	{
		// Reads mFrame, mWidth and mHeight, so setFrame has to be called first.
		int[] outRect = new int[4];
		int retVal = Zpp.findFrameArea( mFrame, 0, mFrame.getRowBytes(), mWidth, mHeight, outRect );
		if ( TSts.failed( retVal ))
			throw new ZImgException( R.string.zx_illegalstate, retVal, "Postcard.prepareFrame() => Zpp.findFrameArea()" );
	
		// Element 3 is read as left, 0 as top, 1 as right and 2 as bottom; width and height are
		// plain differences, e.g. left 40 and right 440 give width 400.
		mAreaX 		= outRect[3];		
		mAreaY 		= outRect[0];
		mAreaWidth 	= outRect[1] - outRect[3]; 
		mAreaHeight = outRect[2] - outRect[0];
		
		Log.d( "Postcard", "AreaX = " + mAreaX );
		Log.d( "Postcard", "AreaY = " + mAreaY );
		Log.d( "Postcard", "AreaW = " + mAreaWidth );
		Log.d( "Postcard", "AreaH = " + mAreaHeight );		
	}
				
	public Bitmap process()
		throws ZImgException
	{		
		if ( mImage == null )
			throw new ZImgException( R.string.zx_invalidargument, "Postcard.process()" );		
			
		if ( mFrame == null )
			throw new ZImgException( R.string.zx_invalidargument, "Postcard.process()" );
		
		if ( mWidth <= 0 || mHeight <= 0 )
			throw new ZImgException( R.string.zx_invalidargument, "Postcard.process()" );
										
		Bitmap dst = BitmapMemory.alloc( mWidth, mHeight, mImage.getConfig(), "Postcard.process()" );
		int srcWidth = mImage.getWidth();
		int srcHeight = mImage.getHeight();		
		float srcRatio = (float)srcWidth / srcHeight;
		float dstRatio = (float)mAreaWidth / mAreaHeight;
		
		int cropWidth = 0;
		int cropHeight = 0;
		
		// Example: for a 4000x3000 photo and a 600x600 area, srcRatio 1.33 exceeds 1, so the crop
		// is 3000x3000 and offX below becomes 500.
		if ( srcRatio > dstRatio )
		{
			cropWidth = Math.round( dstRatio * srcHeight );
			cropHeight = srcHeight;
		}
		else if ( srcRatio < dstRatio )
		{
			cropWidth = srcWidth;
			cropHeight = Math.round( srcWidth / dstRatio );			
		}
		else
		{
			cropWidth = srcWidth;
			cropHeight = srcHeight;
		}
		
		int offX = ( srcWidth - cropWidth ) >> 1;
		int offY = ( srcHeight - cropHeight ) >> 1;
				
		int srcStride = mImage.getRowBytes();
		int dstStride = dst.getRowBytes();
		// Byte offsets count 4 bytes per pixel, so offX 500 gives srcOffset 2000 on row 0.
		int srcOffset = srcStride * offY + offX * 4;
		int dstOffset = dstStride * mAreaY + mAreaX * 4;
						
		int retVal;
		// Only widths pick the path, and equal widths copy the crop unscaled.
		if  ( mAreaWidth < cropWidth )  // DownSample		
 			retVal =  Zpp.downSample( mImage, srcOffset, srcStride, cropWidth, cropHeight,
 									  dst, dstOffset, dstStride, mAreaWidth, mAreaHeight );
 		else if ( mAreaWidth > cropWidth ) // UpSample
 			retVal =  Zpp.upSample( mImage, srcOffset, srcStride, cropWidth, cropHeight,			 			
			 						dst, dstOffset, dstStride, mAreaWidth, mAreaHeight );
		else                              // Copy
			retVal =  Zpp.copy( mImage, srcOffset, srcStride, dst, dstOffset, dstStride, cropWidth, cropHeight );
 			
		if ( TSts.failed( retVal ))
		{
			// dst is freed before the exception, so no allocated bitmap escapes.
			BitmapMemory.free( dst, "Postcard.process() - Zpp.downSample() OR Zpp.upSample() failed" );
			throw new ZImgException( R.string.zx_illegalstate, retVal, "Postcard.process() => Zpp.downSample() or Zpp.upSample() or Zpp.copy()" );
		}

		Paint paint = new Paint( Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG );
		Canvas canvas = new Canvas( dst );
	 	
		// The frame is drawn last, over the placed photo.
		canvas.drawBitmap( mFrame, 0, 0, paint );		
 	
		return dst;
	}
	
	public Bitmap process( int areaX, int areaY, int areaWidth, int areaHeight )
		throws ZImgException
	{
		mAreaX = areaX;
		mAreaY = areaY;
		mAreaWidth = areaWidth;
		mAreaHeight = areaHeight;
		
		return process();		
	}
}
