/*
 * Holds a width and height pair as two public fields.
 */
package com.galronor.android.library.photostudio.img;

public class TSize
{
	public int mWidth;
	public int mHeight;
}
