/*
 * Lists the fonts offered for card text, each as a display name, a file name and a size, and
 * resolves a saved file name back to its entry through get. The address-block size, line spacing
 * and line limit sit alongside as plain constants.
 */
package com.galronor.android.library.photostudio.cards;

////////////////////////////////////////////////////////////////////////////////////////
public class CardFonts
{
    static public final float   ADDR_SIZE = 3.5278F;
    static public final float   ADDR_SPACING = 4.5861F;
    static public final float 	SPACING = 6.35F;
    static public final int     MAX_LINES = 12;

    static public final CardFont PROMO_FONT = new CardFont("FlowExt", "flow.otf", 6.8792F);
    static public final CardFont FONT_ANNIE = new CardFont("Annie Use Your Telescope", "annie.ttf", 5.6444F);
    static public final CardFont FONT_FLOW = new CardFont("FlowExt", "flow.otf", 4.5861F);
    static public final CardFont FONT_FROSTING = new CardFont("FrostingforBreakfast", "frosting.otf", 6.35F);
    static public final CardFont FONT_MARCK = new CardFont("Marck Script", "marck_script.ttf", 4.9389F);
    static public final CardFont FONT_OPENSANS = new CardFont("Open Sans", "opensans_regular.ttf", 3.8806F);
    static public final CardFont FONT_RUJIS = new CardFont("Ruji's Handwriting Font v.2.0", "rujis_handwriting.ttf", 4.2333F);
    static public final CardFont FONT_GUNNY = new CardFont("Gunny Handwriting", "scrgunny.ttf", 6.7028F);
    static public final CardFont FONT_SKOLACEK = new CardFont("skolacekCE", "skolacek_ce.otf", 7.4083F);
    static public final CardFont FONT_HAUNT = new CardFont("Haunt AOE", "haunt.ttf", 5.2916F);

    /**
     * This order is what callers iterating the array see; PROMO_FONT is not in it.
     */
    public final static CardFont[] array = new CardFont[]{
        FONT_OPENSANS,
        FONT_FLOW,
        FONT_ANNIE,
        FONT_RUJIS,
        FONT_GUNNY,
        FONT_MARCK,
        FONT_SKOLACEK,
        FONT_FROSTING,
        FONT_HAUNT,
    };
    /**
     * Returns the first entry of array whose fileName equals the argument, or null when none
     * matches or the argument is null. Because PROMO_FONT is not listed, flow.otf resolves to
     * FONT_FLOW.
     */
    static public CardFont get(String fileName){
        for(CardFont f : array)
            if(f.fileName.equals(fileName)) return f;
        return null;
    }

    static public class CardFont
    {
        public String name, fileName;
        public float size;
        private CardFont(String name, String fileName, float size){this.name=name; this.fileName=fileName; this.size=size;}
    }

}
