/*
 * RelativeLayout that replaces the top system inset with the action bar height plus the status bar
 * height. It passes the insets to its tint manager, adds any custom insets, and hands the result
 * to the base implementation. Every constructor creates a SystemBarTintManager, so the context
 * must be an Activity.
 */
package com.galronor.android.library.photostudio.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.RelativeLayout;

import com.galronor.android.library.photostudio.R;

/**
 * RelativeLayout that insets its content below the action bar and status bar and tints the system bars.
 */
public class SystemWindowRelativeLayout extends RelativeLayout {
    Context mContext;
    private SystemBarTintManager mSystemBarTintManager;
    private Rect mCustomInsets;

    public SystemWindowRelativeLayout(Context context) {
        super(context);
        init(context);
    }

    public SystemWindowRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SystemWindowRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        mContext = context;
        // The cast throws ClassCastException for any context that is not an Activity, such as a
        // ContextThemeWrapper.
        mSystemBarTintManager = new SystemBarTintManager((Activity) context,  R.color.actionbar_bg, R.color.overlay_mask);
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // The insets object is changed in place, and the top value is overwritten rather than
        // added to.
        insets.top = getTopInset();
        mSystemBarTintManager.fitSystemWindows(insets);
        // The custom insets are added after the tint manager has run, so they never resize the
        // tint views. For example, a system bottom of 96 plus a custom bottom of 20 sends 116 to
        // the base class while the nav tint stays 96 px.
        if (mCustomInsets != null) {
            insets.left += mCustomInsets.left;
            insets.top += mCustomInsets.top;
            insets.right += mCustomInsets.right;
            insets.bottom += mCustomInsets.bottom;
        }
        return super.fitSystemWindows(insets);
    }

    public SystemBarTintManager getSystemBarTintManager() {
        return mSystemBarTintManager;
    }

    /**
     * The rect is kept by reference and read on the next fitSystemWindows call; setting it does
     * not request a new layout.
     */
    public void setCustomInsets(Rect rect) {
        mCustomInsets = rect;
    }

    private int getTopInset() {
        TypedValue typedValue = new TypedValue();
        mContext.getTheme().resolveAttribute(android.R.attr.actionBarSize, typedValue, true);

        int[] abSizeAttr = new int[]{
                android.R.attr.actionBarSize
        };
        TypedArray actionBarAttr = mContext.obtainStyledAttributes( typedValue.data, abSizeAttr);

        // If the attribute is absent, the -1 default is carried into the sum below.
        int insetTop = actionBarAttr.getDimensionPixelSize( 0, -1);
        actionBarAttr.recycle();

        Resources resources =  mContext.getResources();
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        // The status bar height is added only when the platform dimen exists; otherwise it counts
        // as 0.
        insetTop += (resourceId > 0) ? resources.getDimensionPixelSize(resourceId) : 0;

        return insetTop;
    }
}
