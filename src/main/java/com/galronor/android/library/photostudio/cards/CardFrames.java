/*
 * Collects the card geometry: a 1748 by 1240 pixel card, text and address areas given in
 * millimetres at CARD_TEXT_DPI, and the selectable frame overlays. Each CardFrame records its
 * overlay and thumbnail drawables plus the inner picture rectangle in card pixels. It precomputes
 * the margins around that rectangle as fractions of card width and height, and getBitmap decodes
 * the overlay on demand.
 */
package com.galronor.android.library.photostudio.cards;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.galronor.android.library.photostudio.R;

////////////////////////////////////////////////////////////////////////////////////////
public class CardFrames
{
	public static final int CARD_TEXT_DPI       = 400;
    public static final int CARD_TEXT_PADDING_LEFT_MM        = 9;
    public static final int CARD_TEXT_PADDING_TOP_MM         = 9;
	public static final int CARD_TEXT_PADDING_BOTTOM_MM      = 16;
    public static final int CARD_TEXT_PADDING_RIGHT_MM_INVERSE	= 69;
		
	public static final int CARD_TEXT_WIDTH_MM	  = 60;
	public static final int CARD_TEXT_HEIGHT_MM   = 80;
	
	/**
	 * Equals the millimetre size times CARD_TEXT_PPMM with the fraction dropped: 60 × 15.748 ≈
	 * 944.9 gives 944, and 80 × 15.748 ≈ 1259.8 gives the height of 1259.
	 */
	public static final int CARD_TEXT_WIDTH_PX 	   = 944;
	public static final int CARD_TEXT_HEIGHT_PX    = 1259;

    public static final int CARD_ADDR_PADDING_LEFT_MM               = 84;
    public static final int CARD_ADDR_PADDING_TOP_MM         = 44;
    public static final int CARD_ADDR_PADDING_BOTTOM_MM     = 26;
    public static final int CARD_ADDR_PADDING_RIGHT_MM_INVERSE  = 133;

    // pixels per millimetre at CARD_TEXT_DPI
    public static final float CARD_TEXT_PPMM      = 15.74804F;
	
	public static final int CARD_HEIGHT_MM=105, CARD_HEIGHT=1240;
	public static final int CARD_WIDTH=1748;
	/**
	 * Width over height: 1748 / 1240 ≈ 1.41.
	 */
	public static final float CARD_RATIO = ((float)CARD_WIDTH)/CARD_HEIGHT;

	/**
	 * This is one over 25.4, the number of millimetres in an inch.
	 */
	public static final float INCHES_PER_MM = 0.0393701F;

	////////////////////////////////////////////////////////////////////////////////////////
	static public class CardFrame
	{
        public int resId, thumbId;
		public int x,y,width,height;						// in pixels
        public float paddingLeft, paddingRight, paddingTop, paddingBottom; // 0-1

		private CardFrame(int resId, int thumbId, int x, int y, int width, int height){
            this.resId = resId; this.thumbId = thumbId;
			this.x=x; this.y=y; this.width=width; this.height=height;
            // Example: BLACK1 gives 72/1748, about 0.0412, on both sides.
            paddingLeft = (float)x/CARD_WIDTH;
            // The right and bottom margins are what remains after the offset and the inner size.
            // ROUND frames give 66/1748 ≈ 0.0378 on the right and 67/1240 ≈ 0.054 at the bottom,
            // against 65/1240 ≈ 0.0524 on top.
            paddingRight = (float)(CARD_WIDTH-x-width)/CARD_WIDTH;
            paddingTop = (float)y/CARD_HEIGHT;
            paddingBottom = (float)(CARD_HEIGHT-y-height)/CARD_HEIGHT;
		}

        public Bitmap getBitmap(Resources res){
            // Returns null for a frame with no overlay drawable, which among these is only
            // FRAME_EMPTY. Every call decodes a new bitmap, so callers keep it themselves.
            if(resId==0) return null;
            return BitmapFactory.decodeResource(res, resId);
        }
	}
	static public final CardFrame FRAME_EMPTY = new CardFrame(0, R.drawable.filter_cardframe_empty, 0,0, 1748,1240);
    static public final CardFrame FRAME_BLACK1 = new CardFrame(R.drawable.cardframe_black1, R.drawable.filter_cardframe_black1, 72,72, 1604,1096);
    static public final CardFrame FRAME_BLACK2 = new CardFrame(R.drawable.cardframe_black2, R.drawable.filter_cardframe_black2, 77,77, 1594,1086);
    static public final CardFrame FRAME_WHITE1 = new CardFrame(R.drawable.cardframe_white1, R.drawable.filter_cardframe_white1, 73,73, 1602,1094);
    static public final CardFrame FRAME_WHITE2 = new CardFrame(R.drawable.cardframe_white2, R.drawable.filter_cardframe_white2, 78,78, 1592,1084);
    static public final CardFrame FRAME_DARK = new CardFrame(R.drawable.cardframe_dark, R.drawable.filter_cardframe_dark, 0,0, 1748,1240);
    static public final CardFrame FRAME_LIGHT = new CardFrame(R.drawable.cardframe_light, R.drawable.filter_cardframe_light, 0,0, 1748,1240);
    static public final CardFrame FRAME_ROUNDB = new CardFrame(R.drawable.cardframe_roundblack, R.drawable.filter_cardframe_roundblack, 66,65, 1616,1108);
    static public final CardFrame FRAME_ROUNDW = new CardFrame(R.drawable.cardframe_roundwhite, R.drawable.filter_cardframe_roundwhite, 66,65, 1616,1108);
    /**
     * This is the display order of the frames, with FRAME_EMPTY first.
     */
    public final static CardFrame[] array = new CardFrame[]{
        FRAME_EMPTY,
        FRAME_LIGHT,
        FRAME_ROUNDW,
        FRAME_WHITE1,
        FRAME_WHITE2,
        FRAME_DARK,
        FRAME_ROUNDB,
        FRAME_BLACK1,
        FRAME_BLACK2,
    };

};
