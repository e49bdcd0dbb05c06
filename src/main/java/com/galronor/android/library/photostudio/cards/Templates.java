/*
 * Describes the bundled card fronts and reads their pictures from the app's assets by id. Each
 * Template builds the asset path from its id and returns either a stream for copying or a decoded
 * drawable for display.
 */
package com.galronor.android.library.photostudio.cards;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.io.InputStream;

/**
 * Ready-made card fronts, kept in the assets as templates/&lt;id&gt;.jpg (a 1748x1240 card front)
 * and templates/&lt;id&gt;_thumb.jpg, each with the font its text starts in.
 */
public class Templates {
    private static final String DIR = "templates/";

    public static class Template {
        public final String templateId;
        public final CardFonts.CardFont font;

        Template(String templateId, CardFonts.CardFont font) {
            this.templateId = templateId;
            this.font = font;
        }

        /**
         * The card front, ready to be copied as the card's picture.
         */
        public InputStream getStream(Resources res) throws IOException {
            // The caller owns the stream and must close it; a missing asset throws IOException.
            return res.getAssets().open(DIR + templateId + ".jpg");
        }

        public Drawable getThumbnail(Resources res) {
            return load(res, DIR + templateId + "_thumb.jpg");
        }

        public Drawable getImageDrawable(Resources res) {
            // Decodes the full-size front, which takes far more memory than the thumbnail.
            return load(res, DIR + templateId + ".jpg");
        }

        private static Drawable load(Resources res, String asset) {
            InputStream in = null;
            // A missing asset yields null rather than an exception; the stream is closed in every
            // case and a failing close is ignored.
            try {
                in = res.getAssets().open(asset);
                return new BitmapDrawable(res, BitmapFactory.decodeStream(in));
            }
            catch (IOException e) {
                return null;
            }
            finally {
                if (in != null)
                    try {
                        in.close();
                    } catch (IOException e) {
                    }
            }
        }
    }

    private static final Template[] array = {
            new Template("xmas_tree", CardFonts.FONT_FROSTING),
            new Template("xmas_star", CardFonts.FONT_MARCK),
            new Template("xmas_snow", CardFonts.FONT_FLOW),
    };

    /**
     * The same instances on every call, so a template can be found again by identity.
     */
    public static Template[] getArray(Context context) {
        // The context is not used; templates come from a fixed list.
        return array;
    }
}
