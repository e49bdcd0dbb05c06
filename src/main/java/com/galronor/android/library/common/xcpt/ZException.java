/*
 * A checked exception whose text comes from a string resource, read through a Context shared by
 * the whole process and set with setContext. The resource id and an optional detail are fixed in
 * the constructor and combined only when getMessage is called.
 */
package com.galronor.android.library.common.xcpt;

import android.content.Context;

/**
 * Checked exception that carries a string resource id. getMessage() gives the localized text of
 * that string, followed on a new line by the detail where one is given, so screens can show it as
 * it is. setContext must be called once per process before any message is read.
 */
public class ZException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * Shared by every instance; getMessage fails while it is unset.
     */
    private static Context sContext;

    protected int resId;
    private String detail;

    public ZException(int resId) {
        this.resId = resId;
    }

    public ZException(int resId, String detail) {
        this.resId = resId;
        this.detail = detail;
    }

    /**
     * The cause's own message is not added: the text is only the resource string.
     */
    public ZException(int resId, Throwable cause) {
        super(cause);
        this.resId = resId;
    }

    public static void setContext(Context context) {
        sContext = context;
    }

    @Override
    public String getMessage() {
        String text = sContext.getString(resId);
        // A null or empty detail is skipped. For example, the text "Network error" with the detail
        // "500" gives "Network error\n500".
        if (detail != null && !detail.isEmpty())
            text += "\n" + detail;
        return text;
    }
}
