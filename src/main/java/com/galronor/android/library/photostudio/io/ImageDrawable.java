package com.galronor.android.library.photostudio.io;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.galronor.android.library.photostudio.img.ImageInfo;

/**
 * A Bitmap Drawable extension class, holding ImageInfo data for image files
 */

public class ImageDrawable extends BitmapDrawable {

    /**
     * Set by the loader for initial and big-thumb loads; null for thumbs and postcards.
     */
    public ImageInfo mInfo;

    public ImageDrawable(Resources res, Bitmap bitmap) {
        super(res, bitmap);
    }

}
