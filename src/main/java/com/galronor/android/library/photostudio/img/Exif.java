/*
 * Adds to ExifEx only a shared instance built by the no-argument constructor.
 */
package com.galronor.android.library.photostudio.img;

public class Exif extends ExifEx {
	public static final Exif emptyExif = new Exif();
}
