package com.galronor.android.library.photostudio.img;

/**
 * Basic information about image like width, height and exif.
 */
public class ImageInfo {

	/**
	 * Filled by ImageFactory. getInfo swaps width and height for EXIF-rotated images and leaves
	 * mExif null when EXIF cannot be loaded.
	 */
	public int mWidth;				
	public int mHeight;
	public String mMimeType;
	public Exif mExif;
	
	/**
	 * A single shared instance whose public fields can be written.
	 */
	public static final ImageInfo emptyInfo = new ImageInfo();
}
