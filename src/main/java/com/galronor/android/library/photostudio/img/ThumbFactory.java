package com.galronor.android.library.photostudio.img;

import android.graphics.Bitmap;
import android.graphics.Matrix;

/**
 * Builds bitmaps scaled to a box from an image file. The caller owns the returned bitmap, and
 * intermediate bitmaps are released through BitmapMemory.free.
 */
public class ThumbFactory
{
    static int METHOD_FITIN      = 0x01;
    static int METHOD_FILLIN     = 0x02;
    static int METHOD_BESTFITIN  = 0x03;
    
    /**
     * Multiplier on the Exif thumbnail size. The embedded thumbnail is used when the target side
     * is at most this factor times that size, so it may be enlarged by up to 25%.
     */
    static float EXIF_THUMBNAIL_RESIZE = 1.25f;
    static int EXIF21_THUMBNAIL_WIDTH = 160;
    static int EXIF21_THUMBNAIL_HEIGHT = 120;
    
    public static Bitmap loadFitIn(String path, int width, int height) throws ZImgException
    {
        return loadScaled(path, width, height, METHOD_FITIN, -1);
    }

    public static Bitmap loadFitIn(String path, int width, int height, int forcedAngle) throws ZImgException
    {
        return loadScaled(path, width, height, METHOD_FITIN, forcedAngle);
    }

    public static Bitmap loadBestFitIn(String path, int width, int height) throws ZImgException
    {
        return loadScaled(path, width, height, METHOD_BESTFITIN, -1);
    }

    public static Bitmap loadBestFitIn(String path, int width, int height, int forcedAngle) throws ZImgException
    {
        return loadScaled(path, width, height, METHOD_BESTFITIN, forcedAngle);
    }

    public static Bitmap loadFillIn(String path, int width, int height) throws ZImgException
    {
        return loadScaled(path, width, height, METHOD_FILLIN, -1);
    }

    public static Bitmap loadFillIn(String path, int width, int height, int forcedAngle) throws ZImgException
    {
        return loadScaled(path, width, height, METHOD_FILLIN, forcedAngle);
    }
        
    /**
     * forcedAngle -1 means the EXIF orientation is used. 90, 180 and 270 map to orientations 6, 3
     * and 8, and any other value means no rotation.
     */
    private static Bitmap loadScaled(String path, int width, int height, int method, int forcedAngle) throws ZImgException
    {
        int scale = 1;

        // get info
        ImageInfo info = ImageFactory.getInfo(path);
        
        TSize requestedSize = new TSize();
        requestedSize.mWidth = info.mWidth;
        requestedSize.mHeight = info.mHeight;
        
        Exif exif = info.mExif;

        // exif orientation values: 1 = normal, 3 = 180, 6 = 90, 8 = 270, 5/7 = mirrored 90/270
        int orientation;
        if (exif != null && forcedAngle == -1)
        {
            orientation = exif.mOrientation;
        }
        else if (forcedAngle != -1)
        {
            if (forcedAngle == 90)
                orientation = 6;
            else if (forcedAngle == 180)
                orientation = 3;
            else if (forcedAngle == 270)
                orientation = 8;
            else
                orientation = 1;
        }
        else
        {
            orientation = 1;
        }
        
        // if the wanted width/height is larger than original - return original
        if (requestedSize.mWidth <= width && requestedSize.mHeight <= height)
        {
            Bitmap tmp = ImageFactory.load(path);
            Bitmap result = tmp;
            // Rotation is applied only when EXIF data exists, even if forcedAngle is set.
            if (exif != null)
            {
                try
                {
                    result = ImageFactory.autoRotate(tmp, orientation);
                }
                finally
                {
                    // This frees the source only when autoRotate returned a different bitmap. If
                    // autoRotate throws, result still equals tmp, so nothing is freed here.
                    if (tmp != result)
                        BitmapMemory.free(tmp, "ThumbFactory.loadScaled() - tmp after autoRotate()");
                }
            }
            return result;
        }
        
        // if the image will be rotated - swap width/height and store to req
        if ((orientation == 5 || orientation == 6 ||
             orientation == 8 || orientation == 7) && forcedAngle == -1)
        {
            int tmp = requestedSize.mWidth;
            requestedSize.mWidth = requestedSize.mHeight;
            requestedSize.mHeight = tmp;
        }

        // get image aspect
        float aspectRatio  = (float)requestedSize.mWidth/requestedSize.mHeight;

        // in case image aspect is quite different from probably dims (e.g. 1:2) we will swap dims (e.g. 2:1)
        // to prevent troubles with 'BestFitIn' and 'FillIn' modes 
        boolean b = false;
        
        // BestFitIn turns the box to whichever orientation is closer to the image aspect. For a
        // 200x100 box and aspect 0.75, |2.0-0.75| = 1.25 > |0.5-0.75| = 0.25, so b is true and the
        // box becomes 100x200.
        if (method == METHOD_BESTFITIN)
        {
            float aspcFillIn = (float)width/height;
            float aspcFitIn = (float)height/width;
        
            b = Math.abs(aspcFillIn - aspectRatio) > Math.abs(aspcFitIn - aspectRatio);
        }
        
        // rotated image - swap the requested dims
        if ((orientation == 5 ||
             orientation == 6 ||
             orientation == 8 || 
             orientation == 7) && forcedAngle == -1)
        {
        
            // The box is swapped here and again below when b is true. Toggling b makes those two
            // swaps cancel.
            b = !b;
            
            int tmp = height;
            height = width;
            width = tmp;   
        }
        
        if (b == true)
        {
            int tmp = height;
            height = width;
            width = tmp;   
        }

        // get size of scaled bitmap
        float scaleWidth = (float)requestedSize.mWidth/width;
        float scaleHeight = (float)requestedSize.mHeight/height;
        
        int tmp_width;
        int tmp_height;
        
        // fill in mode, try to get largest possible size
        if (method == METHOD_FILLIN)
        {
            // image is relatively wider, get large with adjusting the width
            if (scaleWidth >= scaleHeight)
            {
                // Fill covers the box, and the overflowing side is cropped later. For a 100x100
                // box and a 400x200 image (aspect 2), the factors are 4 and 2, giving 200x100.
                tmp_width = Math.round(height * aspectRatio);
                tmp_height = height;
            }
            
            // image is relatively higher, get larger with adjusting the height
            else
            {
                tmp_height = Math.round(width / aspectRatio);
                tmp_width = width;
            }
        }

        // fit in mode, try to get smaller possible size
        else 
        {
            // image is relatively wider, adjust the height
            if (scaleWidth >= scaleHeight)
            {
                // Fit stays inside the box. The same 400x200 image in a 100x100 box gives 100x50.
                tmp_height = Math.round(width / aspectRatio);
                tmp_width = width;
            }
            
            // image is relatively higher, adjust the width
            else
            {
                tmp_width = Math.round(height * aspectRatio);
                tmp_height = height;
            }
        }

        int largerSide  = tmp_width > tmp_height ? tmp_width : tmp_height;
        int smallerSide = tmp_width < tmp_height ? tmp_width : tmp_height;
        
        // thumbnail
        Bitmap thumbnail=null;

        // in case that we are looking for a thumbnail with orientation good enough, we load the thumbnail first
        if (exif != null)
        {
            // The size limit comes from the constants on Exif, not from the fields of this class.
            int maxThumbnailWidth  = (int)(Exif.EXIF21_THUMBNAIL_WIDTH * EXIF_THUMBNAIL_RESIZE);
            int maxThumbnailHeight = (int)(Exif.EXIF21_THUMBNAIL_HEIGHT * EXIF_THUMBNAIL_RESIZE);

            // try to get larger than largerSide thumbnail - in case that image keeps portrait/landscape 'nature'
            // a simple option is to just compare largerSide/smallerSide with thumbnail width/height
            if (method != METHOD_FILLIN && maxThumbnailWidth >= largerSide)
            {
                thumbnail = exif.getThumbnail();
            }
            
            // in case of fill-in compare the smaller side
            else if (method == METHOD_FILLIN && maxThumbnailHeight >= smallerSide)
            {
                thumbnail = exif.getThumbnail();
            }
            
            // thumbnail is not large enough - don't use it
            else
            {
                thumbnail = null;
            }

            if (thumbnail != null)
            {
                // check if thumbnail is not in the other portrait/landscape state - in case it is - drop it
                if (!checkThumbnail(thumbnail, aspectRatio))
                {
                    BitmapMemory.free(thumbnail, "ThumbFactory.loadScaled() - src thumbnail");
                    thumbnail = null;
                }
            }
            
            // remove possibly black bars
            if (thumbnail != null)
            {
                Bitmap cut = thumbnail;
                try
                {
                    cut = cutBlacks(thumbnail, aspectRatio);
                }
                finally
                {
                    // The thumbnail is freed only if cutBlacks returned a new bitmap.
                    if (thumbnail != cut)
                        BitmapMemory.free(thumbnail, "ThumbFactory.loadScaled() - tmp after cutBlacks()");
                }
                thumbnail = cut;
            }
        }
        
        Bitmap bitmap;

        // thumbnail is bitmap - use it
        if (thumbnail != null)
        {
            bitmap =  thumbnail;
        }
        else
        {
            // check how many times we can divide orig size by 2
            int scaledWidth = requestedSize.mWidth;
            // This halves the width while the half stays above the target, so the power-of-two
            // subsample is never smaller than the target. For width 4000 and target 500 it stops
            // at scale 4 (width 1000), because 500 > 500 is false.
            while (scaledWidth/2 > tmp_width)
            {
                scaledWidth /= 2;
                scale *= 2;
            }

            bitmap = ImageFactory.load(path, scale);
        }

        // source area of the loaded bitmap
        int srcWidth  = bitmap.getWidth();
        int srcHeight = bitmap.getHeight();

        // in case of fill-in we have to move src bitmap position
        int srcX = 0;
        int srcY = 0;

        // correctly resize bitmap (just scale with possible crop)
        if (method == METHOD_FILLIN)
        {
            // ratio maps target pixels to loaded pixels, and the crop is centred. For a loaded
            // 800x400, a target of 200x100 and a 100x100 box: ratio = 4, srcWidth = 400, srcX =
            // (100*4)/2 = 200.
            float ratio = (float) srcWidth / tmp_width;
            
            if (tmp_width > width)
            {
                srcWidth = (int) (width * ratio);
                srcX = (int) (((tmp_width - width) * ratio)/2);
            }
            else if (tmp_height > height)
            {
                srcY = (int) (((tmp_height - height) * ratio)/2);
                srcHeight = (int) (height * ratio);
            }
        }
        else
        {
            // Fit modes return exactly the computed size, which can be smaller than the box on one
            // side.
            width = tmp_width;
            height = tmp_height;
        }

        // scale (and crop) the bitmap to the requested size
        if (width != bitmap.getWidth() || height != bitmap.getHeight())
        {
            Matrix matrix = new Matrix();
            matrix.setScale((float)width/srcWidth, (float)height/srcHeight);
            
            Bitmap oldBitmap = bitmap;
            try
            {
                bitmap = BitmapMemory.alloc(bitmap, srcX, srcY, srcWidth, srcHeight, matrix, true, "ThumbFactory.loadScaled() - dst");
            }
            finally
            {
                // If alloc throws, bitmap still refers to the source, so the source is not freed
                // here.
                if (oldBitmap != bitmap)
                    BitmapMemory.free(oldBitmap, "ThumbFactory.loadScaled() - src");
            }
        }
            
        Bitmap rotatedBitmap;

        // correct orientation of bitmap
        if (exif != null)
        {
            rotatedBitmap = bitmap;
            
            // rotate bitmap
            try 
            {
                rotatedBitmap = ImageFactory.autoRotate(bitmap, orientation);
            }
            finally
            {
                // The pre-rotation bitmap is freed only when a distinct rotated copy was returned.
                if (bitmap != rotatedBitmap)
                    BitmapMemory.free(bitmap, "ThumbFactory.loadScaled() - tmp after autoRotate()");
            }
        }
        // no exif - no rotation
        else
        {
            rotatedBitmap = bitmap;
        }
        
        return rotatedBitmap;
    }
    
    // remove black bars on thumbnail
    public static Bitmap cutBlacks(Bitmap src, float aspcRatio) throws ZImgException
    {
        // check src
        if (src == null)
            throw new IllegalArgumentException();

        // compute aspect ratio
        int w = src.getWidth();
        int h = src.getHeight();
        // This crops a centred region of src to match aspcRatio. An aspect within 0.0001 of it
        // returns src itself, so callers must compare identity before freeing.
        float aspc = (float)w/h;
        
        // no need to change...original ratio is the same as requested..
        if (Math.abs(aspc-aspcRatio) < 0.0001f)
            return src;
        
        int s = 3;

        int source_width;
        int source_height;
        int dest_start_x;
        int dest_start_y;
        
        // black bars are in top and bottom
        if (aspcRatio > aspc)
        {
            dest_start_x = 0;
            source_width = w;
            // For a 160x120 thumbnail and aspcRatio 1.5: source_height = 106 - 3 = 103 and
            // dest_start_y = 17/2 + 1 = 9.
            source_height = (int)(w/aspcRatio) - s;
            dest_start_y = (h-source_height)/2+1;
        }
        
        // black bars are in left and right
        else
        {
            dest_start_y = 0;
            source_height= h;
            source_width = (int)(aspcRatio * h) - s;
            dest_start_x = (w-source_width)/2+1;
        }
        
        int x = dest_start_x;
        int y = dest_start_y;
        
        // ...and created bitmap from src image
        x = Math.max(x, 0);
        y = Math.max(y, 0);
        
        int width = source_width;
        int height = source_height;
        
        width = Math.min(width, w);
        height = Math.min(height, h);
        
        // This marks src itself, not only the returned crop.
        src.setHasAlpha(true);
        
        return BitmapMemory.alloc(src, x, y, width, height, "ThumbFactory.cutBlacks()");
    }
    
    // seems that sometimes thumbnail only rotates - and we have keep attention that thumbnail is not portrait and image landscape
    public static boolean checkThumbnail(Bitmap bitmap, float dstAspcRatio) throws ZImgException
    {
        if (bitmap == null)
            throw new IllegalArgumentException();

        // An aspect of exactly 1 on either side is always accepted. Only a strict
        // landscape/portrait mismatch fails.
        float thumbnailAspectRatio = (float)bitmap.getWidth()/bitmap.getHeight();
        
        // source is landscape/portrait AND thumbnail is portrait/landscape
        if (dstAspcRatio < 1 && thumbnailAspectRatio > 1)
            return false;

        // source is portrait/landscape AND thumbnail is landscape/portrait
        if (dstAspcRatio > 1 && thumbnailAspectRatio < 1)                    
            return false;
        
        // thumbnail is okay
        return true;
    }
}
