/*
 * Integer ids for the EXIF image file directories, 0 through 4; TYPE_IFD_COUNT is one past the
 * last, so it can size an id-indexed array.
 */
package com.galronor.android.library.photostudio.exif;

public interface IfdId {
	public static final int TYPE_IFD_0 = 0;
	public static final int TYPE_IFD_1 = 1;
	public static final int TYPE_IFD_EXIF = 2;
	public static final int TYPE_IFD_INTEROPERABILITY = 3;
	public static final int TYPE_IFD_GPS = 4;
	public static final int TYPE_IFD_COUNT = 5;
}
