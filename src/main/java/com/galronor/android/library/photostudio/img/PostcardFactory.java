/*
 * Builds a card of the fixed CardFrames.CARD_WIDTH x CARD_HEIGHT size without keeping state
 * between calls. The photo is centre-cropped to the frame area's aspect ratio and written into
 * that area, then the frame is drawn over it. findFrameArea measures the area inside a frame
 * bitmap. The CardFrame overloads load the bitmap through Globals.res and take the area stored on
 * the card.
 */
package com.galronor.android.library.photostudio.img;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.galronor.android.library.photostudio.Globals;
import com.galronor.android.library.photostudio.R;
import com.galronor.android.library.photostudio.cards.CardFrames;

public class PostcardFactory
{
	private static final boolean DEBUG = false;
	/**
	 * The output size comes from these constants, not from the frame bitmap, and the frame is
	 * drawn at 0,0 without scaling.
	 */
	private static int mWidth = CardFrames.CARD_WIDTH;
	private static int mHeight = CardFrames.CARD_HEIGHT;
	
	public static class FrameArea
	{
	    public int x;
	    public int y;
	    public int width;
	    public int height;
		
		public FrameArea( int x, int y, int width, int height )
		{
			this.x = x;
			this.y = y;
			this.width = width;
			this.height = height;
		}
	}
	    
	public static FrameArea findFrameArea( Bitmap frame )
		throws ZImgException
	{
		int[] outRect = new int[4];
		int retVal = Zpp.findFrameArea( frame, 0, frame.getRowBytes(), frame.getWidth(), frame.getHeight(), outRect );
		if ( TSts.failed( retVal ))
			throw new ZImgException( R.string.zx_illegalstate, retVal, "Postcard.prepareFrame() => Zpp.findFrameArea()" );
	
		// Right and bottom count as inclusive here, so left 40 and right 439 give width 400.
		return new FrameArea( outRect[3], outRect[0], outRect[1] - outRect[3] + 1, outRect[2] - outRect[0] + 1 );
	}
	
	public static FrameArea findFrameArea( CardFrames.CardFrame card )
		throws ZImgException
	{
		return findFrameArea( card.getBitmap( Globals.res ));
	}
	
	public static Bitmap createPostcard( Bitmap image, Bitmap frame, int frameX, int frameY, int frameWidth, int frameHeight )
		throws ZImgException
	{
		// dst takes the photo's config, while the offsets below count 4 bytes per pixel.
		Bitmap dst = BitmapMemory.alloc( mWidth, mHeight, image.getConfig(), "PostcardFactory.createPostcard()" );
			
		int srcWidth = image.getWidth();
		int srcHeight = image.getHeight();		
		float srcRatio = (float)srcWidth / srcHeight;
		float dstRatio = (float)frameWidth / frameHeight;
		
		int cropWidth = 0;
		int cropHeight = 0;
		
		// Example: for a 3000x4000 photo and a 600x400 area, srcRatio 0.75 is below 1.5, so the
		// crop is 3000x2000 and offY below is 1000.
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
				
		int srcStride = image.getRowBytes();
		int dstStride = dst.getRowBytes();
		int srcOffset = srcStride * offY + offX * 4;
		// For frameX 50 and frameY 30, writing starts 30 rows down and 200 bytes into the row.
		int dstOffset = dstStride * frameY + frameX * 4;
						
		int retVal;
		if  ( frameWidth < cropWidth )  // DownSample
		{
 			retVal =  Zpp.downSample( image, srcOffset, srcStride, cropWidth, cropHeight,
 									  dst, dstOffset, dstStride, frameWidth, frameHeight );
		}
 		else if ( frameWidth > cropWidth ) // UpSample
 		{
 			retVal =  Zpp.upSample( image, srcOffset, srcStride, cropWidth, cropHeight,			 			
			 						dst, dstOffset, dstStride, frameWidth, frameHeight );
 		}
		else                              // Copy
		{
			retVal =  Zpp.copy( image, srcOffset, srcStride, dst, dstOffset, dstStride, cropWidth, cropHeight );
		}
		if ( TSts.failed( retVal ))
		{
			BitmapMemory.free( dst, "PostcardFactory.process() - Zpp.downSample() OR Zpp.upSample() failed" );
			throw new ZImgException( R.string.zx_illegalstate, retVal, "PostcardFactory.process() => Zpp.downSample() or Zpp.upSample() or Zpp.copy()" );
		}

		// A null frame leaves the bare photo on the card, but the image itself is read above and
		// cannot be null.
		if ( frame != null )
		{
			Paint paint = new Paint( Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG );
			Canvas canvas = new Canvas( dst );
		 			
			canvas.drawBitmap( frame, 0, 0, paint );
 		}
	
		return dst;
	}
	
	public static Bitmap createPostcard( Bitmap image, CardFrames.CardFrame card )
			throws ZImgException
	{
		// card.x, y, width and height give the area directly, so the bitmap is not measured.
		return createPostcard( image, card.getBitmap( Globals.res ), card.x, card.y, card.width, card.height );
	}
}
