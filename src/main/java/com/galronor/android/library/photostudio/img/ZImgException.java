/*
 * Carries a string resource id as an image-code exception, optionally with a packed status word
 * and a detail text. The user-facing message comes only from the resource id, and isOutOfMemory
 * compares that id with the ze_oom string.
 */
package com.galronor.android.library.photostudio.img;

import com.galronor.android.library.common.xcpt.ZException;
import com.galronor.android.library.photostudio.Globals;
import com.galronor.android.library.photostudio.R;

public class ZImgException extends ZException
{
	private static final long serialVersionUID = 1L;

	// flags
	private static final boolean mDebug = false;
	
	// variables
	private String mMsg = null;
	private int    mSts = 0;
	
	private boolean mHasSts = false;
	
	// functions
	
	// ctor
	public ZImgException(int resId)
	{
		super(resId);
	}		

	// ctor
	public ZImgException(int resId, int sts)
	{
		super(resId);
		mSts = sts;
		// mHasSts records that a status was passed, because 0 is also the value TSts.ok() returns.
		mHasSts = true;
	}		
	
	// ctor
	public ZImgException(int resId, int sts, String msg)
	{
		super(resId);
		
		mSts = sts;
		mHasSts = true;
		
		mMsg = msg;
	}		

	
	// ctor
	public ZImgException(int resId, String msg)
	{
		super(resId);
		mMsg = msg;
	}
	
	@Override
	public String getMessage()
	{
	    return Globals.res.getString(resId);
	}
	
    // get msg - never return null
    private String getMsg()
    {
        return mMsg == null ? "" : mMsg;
    }

    // get sts - user can expect non-empty (and also non-null) string 
    private String getSts()
    {
         // Shows both signed halves, so 0x0002FFFF reads as "2/-1".
         return TSts.high(mSts) + "/" + TSts.low(mSts);
    }

    public boolean isOutOfMemory()
    {
        return resId == R.string.ze_oom;
    }
}
