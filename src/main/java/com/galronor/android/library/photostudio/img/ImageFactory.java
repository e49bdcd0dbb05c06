package com.galronor.android.library.photostudio.img;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;

import com.galronor.android.library.photostudio.Globals;
import com.galronor.android.library.photostudio.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Image loading, saving, rotating and resampling helpers. Bitmaps are allocated and freed through
 * BitmapMemory, so every path frees what it allocates.
 */
public class ImageFactory
{
	static int EXIF21_THUMBNAIL_WIDTH = 160;	
	static int EXIF21_THUMBNAIL_HEIGHT = 120;
				
	static String MIMETYPE_JPEG = "image/jpeg";
	static String MIMETYPE_PNG = "image/png";
	static String MIMETYPE_GIF = "image/gif";

	static int LOAD_SAMPLESIZE_COUNT = 3;
	static float EXIF_THUMBNAIL_RESIZE = 1.25f;
	
	/**
	 * Get width and height of the image file.
	 */
	static public ImageInfo getInfo( String pathName )
		throws ZImgException 
	{			
		BitmapFactory.Options opts = new BitmapFactory.Options();		  
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile( pathName, opts );
				
		// We need to realize whether there was error or not, because of BitmapFactory.decodeFile()
		// returns null even in this case (opts.inJustDecodeBounds = true).
		if ( opts.outWidth == -1 || opts.outHeight == -1 )
			throw new ZImgException( R.string.zx_filenotfound, "ImageFactory.getInfo(" + pathName + ")" );
					
		ImageInfo info 			 	 	= new ImageInfo();		
		info.mWidth 	 		 	= opts.outWidth;	
		info.mHeight 			 	= opts.outHeight;
		info.mMimeType 			 	= opts.outMimeType;
					
		// 1 is the EXIF "normal" value. If Exif.load throws, mExif is left null and no swap
		// happens.
		int orientation = 1;   // Default = Normal (some files has no EXIF or missing Orientation)
		try {
			info.mExif 				= new Exif();
			info.mExif.load( pathName );
			orientation = info.mExif.mOrientation;
		}
		catch( ZImgException e ) {
			info.mExif = null;
		}

		// Swap width and height if image is rotated
		if ( orientation == 5 || orientation == 6 || orientation == 8 || orientation == 7 ) {
			int t = info.mWidth;
			info.mWidth = info.mHeight;
			info.mHeight = t;
		}	
				
		return info;
	}

	/** Calculates the smallest power-of-two sample size for which nSamples copies
	 * of the image fit into the available memory. */
	static public int getAvailableSampleSize( String pathName, int nSamples )
			throws ZImgException
	{
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(pathName, opts);

		// We need to realize whether there was error or not, because of BitmapFactory.decodeFile()
		// returns null even in this case (opts.inJustDecodeBounds = true).
		if ( opts.outWidth == -1 || opts.outHeight == -1 )
			throw new ZImgException( R.string.zx_filenotfound, "ImageFactory.getInfo(" + pathName + ")" );

		ImageInfo info 			 	 	= new ImageInfo();
		info.mWidth 	 		 	= opts.outWidth;
		info.mHeight 			 	= opts.outHeight;
		info.mMimeType 			 	= opts.outMimeType;

		// Sizes are the stored pixel dimensions, not swapped for EXIF orientation. 4 is bytes per
		// pixel for ARGB_8888. Example: 4000x3000 with nSamples 3 needs 144,000,000 bytes; with 64
		// MB available one halving to 2000x1500 (36,000,000) fits, giving 2.
		int width = info.mWidth;
		int height = info.mHeight;
		long size = width*height*4*nSamples;
		long maxMemory = Globals.maxMemory;
		int sz = 1;

		while ( maxMemory < size ) {
			width >>= 1;
			height >>= 1;
			size = width*height*4*nSamples;
			sz <<= 1;
		}

		return sz;
	}

    static public Bitmap load( String pathName )
		throws ZImgException 
	{
    	return load( pathName, 1 );
	}

	static public Bitmap load( String pathName, int samplesize )
		throws ZImgException					
	{		
		BitmapFactory.Options options = new BitmapFactory.Options();
				
		options.inSampleSize 	  = samplesize;
		// ARGB_8888 keeps 4 bytes per pixel, which the byte offsets in getScaledRegion rely on.
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;	
	
		return BitmapMemory.load( pathName, options, "ImageFactory.load()" );		
	}

	/**
	 * Encode Bitmap to file.
	 */
    static public void save( Bitmap bitmap, String pathName, Bitmap.CompressFormat format, int quality )
		throws ZImgException 		
	{
    	if ( bitmap == null )
    		throw new ZImgException( R.string.zx_invalidargument, "ImageFactory.save(" + pathName + ")" );
    		
		File f = new File( pathName );        
		try {			
			if ( f.exists() == false )
				f.createNewFile();
		} catch (IOException e) {
			throw new ZImgException( R.string.zx_filealreadyexists, "ImageFactory.save(" + pathName + ") => f.createNewFile()" );
		}
				
        FileOutputStream fos = null;
        boolean ret = false;
        
        try {
            try {
                // append is false, so an existing file is overwritten from the start.
                fos = new FileOutputStream( f, false );
                ret = bitmap.compress( format, quality , fos );
            } catch (FileNotFoundException ex) {  
            	throw new ZImgException( R.string.zx_invalidargument, "ImageFactory.save(" + pathName + ") => new FileOutputStream()" );                      
			} finally {
                if ( fos != null )
                    fos.close();
            }
        } catch ( IOException e) { }
        
        if ( ret == false )
			throw new ZImgException( R.string.zx_illegalstate, "ImageFactory.save(" + pathName + ") => bitmap.compress() return false" );			        	
	}
	
	/**
	 * Rotate image file 90 degrees clockwise using EXIF tag or directly.
	 */
	public static void rotate90( String pathName )
		throws ZImgException
	{
		// Maps the EXIF values 1 to 6, 6 to 3, 3 to 8 and 8 to 1, each one quarter turn clockwise.
		rotate( pathName, 90, 6, 3, 8, 1 );
	}

	/**
	 * Rotate image file 90 degrees counterclockwise using EXIF tag or directly.
	 */
	public static void rotate270( String pathName )
		throws ZImgException
	{
		// The reverse mapping: 1 to 8, 8 to 3, 3 to 6 and 6 to 1.
		rotate( pathName, -90, 8, 1, 6, 3 );		
	}
		
	/**
	 * Rotate image file using EXIF tag or directly.
	 */
	private static void rotate( String pathName, int rotateAngle, int orientation1, int orientation6, int orientation3, int orientation8 )
		throws ZImgException
	{		
		ImageInfo info = getInfo( pathName );
		boolean nonJpeg = true;
				
        // A JPEG is turned only by rewriting its orientation tag. The mirrored values 2, 4, 5 and
        // 7 match no branch and leave nonJpeg true.
        if ( info.mMimeType.equals( MIMETYPE_JPEG ))
        {       
        	Exif exif = info.mExif;        	
        	if ( info.mExif == null )
   				exif = new Exif();

   			if ( exif.mOrientation == 1 ) {        		
	        	exif.setOrientation( orientation1 );
   	        	nonJpeg = false;
        	}
        	else if ( exif.mOrientation == 6 ) {        		
	        	exif.setOrientation( orientation6 );
   	        	nonJpeg = false;
        	}
        	else if ( exif.mOrientation == 3 ) {        		
	        	exif.setOrientation( orientation3 );
   	        	nonJpeg = false;
        	}
        	else if ( exif.mOrientation == 8 ) {        		
	        	exif.setOrientation( orientation8 );
   	        	nonJpeg = false;
        	}        	
	        else if ( exif.mOrientation == 0 ) {        		
	        	exif.setOrientation( orientation1 );
   	        	nonJpeg = false;
        	}     	
			exif.save( pathName );        	
        }
     
        if ( nonJpeg == true )
        {
        	// Loads at a sample size that leaves room for several bitmaps, so large files may be
        	// saved at reduced resolution.
        	Bitmap src = load( pathName, ImageFactory.getAvailableSampleSize( pathName, LOAD_SAMPLESIZE_COUNT ));
  			Matrix matrix = new Matrix();
  			matrix.setRotate( rotateAngle);
  			
  			Bitmap dst  = null;
   			try {
  				src.setHasAlpha(true);
  				// The saved file keeps no orientation tag, so a mirrored JPEG is first turned as it is shown.
  				if ( info.mExif != null ) {
  					Bitmap shown = autoRotate( src, info.mExif.mOrientation );
  					if ( shown != src ) BitmapMemory.free( src, "ImageFactory.rotate() - src after autoRotate()" );
  					src = shown;
  				}
  	   			dst = BitmapMemory.alloc( src, 0, 0, src.getWidth(), src.getHeight(), matrix, true, "ImageFactory.rotate() - dst" );
   			} catch (Throwable e) {
   				if ( src != null ) BitmapMemory.free( src, "ImageFactory.rotate() - src" );
   				throw e;
   			}
   			// createBitmap may hand back the source itself, so src is freed only when it is a
   			// different object.
   			if ( src != dst )
  				BitmapMemory.free( src, "ImageFactory.rotate() - src" );
   			
   			try {
  				if ( info.mMimeType.equals( MIMETYPE_PNG ))
        			ImageFactory.save( dst, pathName, Bitmap.CompressFormat.PNG, 100 );
  				else if ( info.mMimeType.equals( MIMETYPE_GIF ))
        			ImageFactory.save( dst, pathName, Bitmap.CompressFormat.PNG, 100 );
  				else
        			ImageFactory.save( dst, pathName, Bitmap.CompressFormat.JPEG, 100 );
   			} finally {
   				BitmapMemory.free( dst,  "ImageFactory.rotate() - dst" );
   			}
        }
	}

	public static Bitmap loadRegion( String pathName, int x, int y, int width, int height )
		throws ZImgException
	{
		ImageInfo info = getInfo( pathName );
		
		if ( x < 0 || y < 0 )
			throw new ZImgException( R.string.zx_outofbounds, "ImageFactory.loadRegion()" );
		
		Rect rc = new Rect( x, y, width+x, height+y );
		
		// Only the right and bottom edges are clamped. A region past the image is cut down, not
		// rejected.
		if ( rc.right > info.mWidth )
			rc.right = info.mWidth;
		
		if ( rc.bottom > info.mHeight )
			rc.bottom = info.mHeight;  
     
        BitmapFactory.Options options = new BitmapFactory.Options();
                
        options.inSampleSize = 1;
        
        return BitmapMemory.load( pathName, options, rc, "ImageFactory.loadRegion()" );
	}
	
	/**
	 * Scale and crop bitmap
	 * 
	 * @param src - source bitmap
	 * @param x, y, width, height - position and size of the region in scaled coordinates
	 * @param scale - scale factor (1.0f = scale is not used)
	 * @return final scaled and cropped image
	 */
	static public Bitmap getScaledRegion( Bitmap src, int x, int y, int width, int height, float scale )
		throws ZImgException
		{
			if ( src == null )
				throw new ZImgException( R.string.zx_invalidargument, "ImageFactory.getScaledRegion()" );
			
			if ( x < 0 || y < 0 )
				throw new ZImgException( R.string.zx_outofbounds, "ImageFactory.getScaledRegion()" );
			
			int srcWidth = src.getWidth();
			int srcHeight = src.getHeight();
			// x, y, width and height are in scaled coordinates and are mapped back to source
			// pixels with rounding. Example: scale 0.5, x 100, width 300 gives xx 200 and wi 600;
			// with a 700 pixel wide source, wi becomes 500 and widthScaled 250.
			int xx = (int)(x / scale + 0.5f);
			int yy = (int)(y / scale + 0.5f);

			if ( xx > srcWidth || yy > srcHeight )
				throw new ZImgException( R.string.zx_outofbounds, "ImageFactory.getScaledRegion()" );

			// size of rectangle before scaling
			int wi = (int) ( width / scale + 0.5f );
			int hi = (int) ( height / scale + 0.5f );

			// corresponding rectangle in scaled coordinates
			int widthScaled = width;
			int heightScaled = height;

			if ( xx + wi > srcWidth ) {
				wi = srcWidth - xx;
				widthScaled = (int)( wi * scale + 0.5f );
			}

			if ( yy + hi > srcHeight ) {
				hi = srcHeight - yy;
				heightScaled = (int)( hi * scale + 0.5f );
			}

			Bitmap dst = BitmapMemory.alloc( widthScaled, heightScaled, Bitmap.Config.ARGB_8888, "ImageFactory.getScaledRegion()" );

			// Byte offset into the source, assuming 4 bytes per pixel.
			int offset = yy * src.getRowBytes() + xx * 4;
			int srcStride = src.getRowBytes();
			int dstStride = dst.getRowBytes();
			int[] ret = new int[] {0};

			if (scale <= 1f)
				ret[0] = Zpp.downSample(src, offset, srcStride, wi, hi, dst, 0, dstStride, widthScaled, heightScaled);
			else
				ret[0] = Zpp.upSample(src, offset, srcStride, wi, hi, dst, 0, dstStride, widthScaled, heightScaled);

			if ( TSts.failed( ret[0] ) ) {
				BitmapMemory.free( dst, "Zpp.downSample() OR Zpp.upSample() failed" );
				throw new ZImgException( R.string.zx_illegalstate, ret[0], "ImageFactory.getScaledRegion() =>  Zpp.downSample() or  Zpp.upSample()" );
			}

			return dst;
		}

	/**
	 * Rotate image according to orientation value. Useful for rotating
	 * thumbnails extracted from jpgs.
	 * @param source Rotated image.
	 * @param orientation Exif orientation tag value.
	 * @return The new bitmap (may be same as input image).
	 */
	public static Bitmap autoRotate(Bitmap source, int orientation)
			throws ZImgException {
		Matrix scaler = new Matrix();

		// EXIF orientation values. Values 2, 4, 5 and 7 add a horizontal mirror after the
		// rotation.
		switch (orientation) {
			case 1: return source;
			case 2: scaler.setScale(-1, 1); break;
			case 3: scaler.setRotate(180); break;
			case 4: scaler.setRotate(180); scaler.postScale(-1, 1); break;
			case 5: scaler.setRotate(90); scaler.postScale(-1, 1); break;
			case 6: scaler.setRotate(90); break;
			case 7: scaler.setRotate(-90); scaler.postScale(-1, 1); break;
			case 8: scaler.setRotate(-90); break;
			// For 1 and unknown values no copy is made, so callers must compare before freeing.
			default: return source;
		}

		source.setHasAlpha(true);

		return BitmapMemory.alloc(source, 0, 0, source.getWidth(), source.getHeight(),
				scaler, true, "ImageFactory.autoRotate()");
	}
			
	/** 
	  Resample image from pathname to fit maximal possible resolution (keep
	  aspect ratio). The image is loaded with a power-of-two sample size first
	  and then scaled. The result is also autorotated to be shown properly.
	  
	  @param pathName Source image path.
	  @param targetPathName Target file path.
	  @param maxWidth Maximal width.
	  @param maxHeight Maximal height.
	  @param quality Image quality (0-100).
	  @param fileIsSmallerThenTargetSize If set, return false without loading the image when it
	         needs no rotation and its width does not exceed the target width.
	  @return Returns true if target file has been saved, false if the source was left as it is.
	  @throws ZImgException Exception for out of memory or if files cannot be read (not accessable).
	 */
	static public boolean resample(
		String pathName,
		String targetPathName,
		int maxWidth,
		int maxHeight,
		int quality,
		boolean fileIsSmallerThenTargetSize 	 
	) throws ZImgException {
		ImageInfo info = ImageFactory.getInfo(pathName);
		Exif exif = info.mExif;
		int orientation = 1;

		if (exif != null)
			orientation = exif.mOrientation;
			
		int srcWidth = info.mWidth;
		int srcHeight = info.mHeight;
		float aw = maxWidth;
		float ah = maxHeight;
		float ar = (float)srcWidth/srcHeight;

		// Fits the source aspect into maxWidth x maxHeight. Example: 4000x3000 into 1920x1920
		// gives 1920x1440.
		if (aw/ah <= ar)
			maxHeight = Math.round(aw/ar);
		else
			maxWidth  = Math.round(ah*ar);

		// Only an unrotated image may skip processing, since a rotated one still needs its pixels
		// turned.
		if (fileIsSmallerThenTargetSize &&
			(orientation == 1 || orientation == 0) &&
			srcWidth <= maxWidth)
		{
			return false;
		}

		// Largest power of two that keeps the decoded width at or above maxWidth. Example: 4000
		// wide, maxWidth 1920 gives 2, decoding 2000 wide.
		int sampleSize = 1;
		int n = srcWidth>>1;

		for (; n >= maxWidth; n >>= 1)
			sampleSize <<= 1;

		Bitmap src = load( pathName, sampleSize );
		int width = src.getWidth();
		int height = src.getHeight();
		Bitmap dst = null;

		// Swap initial dimensions
		if (orientation == 5 || orientation == 6 || orientation == 8 || orientation == 7) {
			int t = maxWidth;
			maxWidth = maxHeight;
			maxHeight = t;
  		}

		// Scaling and orientation are done in one createBitmap. Otherwise only orientation is
		// applied.
		if (width > maxWidth) {
		    Matrix matrix = new Matrix();
			matrix.setScale(
				maxWidth/(float)(width),
				maxHeight/(float)(height)
			);
		    
		    switch (orientation) {
		    case 2:
		    	matrix.postScale(-1, 1);
		    	break;
		    case 3:
		    	matrix.postRotate(180);
		    	break;
		    case 4:
		    	matrix.postRotate(180); matrix.postScale(-1, 1);
		    	break;
		    case 5:
		    	matrix.postRotate(90); matrix.postScale(-1, 1);
		    	break;
		    case 6:
		    	matrix.postRotate(90);
		    	break;
		    case 7:
		    	matrix.postRotate(-90); matrix.postScale(-1, 1);
		    	break;
		    case 8:
		    	matrix.postRotate(-90);
		    	break;
		    }

         	try {
				dst = BitmapMemory.alloc( src, 0, 0, width, height, matrix, true, "ImageFactory.resample() - dst" );
 			} catch (Throwable e) {
   				if ( src != null )
   					BitmapMemory.free( src, "ImageFactory.resample() - src" );
   				throw e;
			}
   			if ( src != dst )
  				BitmapMemory.free( src, "ImageFactory.resample() - src" );
		}
		else
		{
			try {
				dst = autoRotate(src, orientation);
			}
			catch (Throwable e) {
 				if ( src != null )
   					BitmapMemory.free( src, "ImageFactory.resample() - src after autoRotate()" );
   				
   				throw e;
			}
			
			if (src != dst)
  				BitmapMemory.free( src, "ImageFactory.resample() - src after autoRotate()" );
		}
        Bitmap.CompressFormat fmt = Bitmap.CompressFormat.JPEG;

        if ( info.mMimeType.equals( MIMETYPE_PNG ))
			fmt = Bitmap.CompressFormat.PNG;
		else if ( info.mMimeType.equals( MIMETYPE_GIF ))
			fmt = Bitmap.CompressFormat.PNG;

		try {
			ImageFactory.save( dst, targetPathName, fmt, quality );
		} finally {
			BitmapMemory.free( dst, "ImageFactory.resample() - dst" );
		}

		return true;
	}

}
