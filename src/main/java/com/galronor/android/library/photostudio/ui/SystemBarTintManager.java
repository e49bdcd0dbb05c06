/*
 * Adds coloured views behind translucent status and navigation bars on KitKat and later. For each
 * bar, the constructor checks whether translucency is on, from either the theme attributes or the
 * window flags, and only then adds a tint view to the decor view. Below KitKat it does nothing, so
 * both views stay null. The caller then passes the window insets to fitSystemWindows, which sizes
 * and places the tint views. setSystemBarsTintEnabled shows or hides both. Each public method
 * checks each view for null, so calls do nothing for a bar that was never set up.
 */
package com.galronor.android.library.photostudio.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

/**
 *  Class to manage status and navigation bar tint effects when using KitKat translucent system UI modes.
 */

public class SystemBarTintManager {
    /**
     * This framework dimen is looked up by name at run time through getIdentifier.
     */
    private static final String STATUS_BAR_HEIGHT_RES_NAME = "status_bar_height";

    private View mStatusBarTintView;
    private View mNavBarTintView;

    private boolean mStatusBarAvailable;
    private boolean mNavBarAvailable;


    public SystemBarTintManager(Activity activity, int statusBarColorId, int navBarColorId) {

        // The early return leaves both availability flags false and both tint views null.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return;
        }

        Window win = activity.getWindow();
        ViewGroup decorViewGroup = (ViewGroup) win.getDecorView();

        // check theme attrs
        TypedArray a = activity.obtainStyledAttributes(new int[]{
                android.R.attr.windowTranslucentStatus,
                android.R.attr.windowTranslucentNavigation
        });
        // The try/finally makes sure the TypedArray is recycled even if a read throws.
        try {
            mStatusBarAvailable = a.getBoolean(0, false);
            mNavBarAvailable = a.getBoolean(1, false);
        } finally {
            a.recycle();
        }
        // check window flags
        WindowManager.LayoutParams winParams = win.getAttributes();

        // A window flag can switch a bar on even when the theme attribute is false; neither source
        // can switch a bar off.
        if ((winParams.flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS) != 0)
            mStatusBarAvailable = true;
        if ((winParams.flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION) != 0)
            mNavBarAvailable = true;

        if (mStatusBarAvailable) {
            setupStatusBarView(activity, decorViewGroup, statusBarColorId);
        }
        if (mNavBarAvailable) {
            setupNavBarView(activity, decorViewGroup, navBarColorId);
        }
    }

    /**
     * The status tint gets a right margin equal to insets.right, so it stops short of a navigation
     * bar on the right edge.
     */
    public void fitSystemWindows(Rect insets) {
        if (mStatusBarTintView != null) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mStatusBarTintView.getLayoutParams();
            params.setMargins(0, 0, insets.right, 0);
            mStatusBarTintView.requestLayout();
        }
        if (mNavBarTintView != null) {
            // Example: with bottom 96, the nav tint is full width, 96 px high and pinned to the
            // bottom; with bottom 0 and right 96, it is 96 px wide, full height and pinned to the
            // right.
            final boolean reversePortrait = insets.bottom > 0;

            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mNavBarTintView.getLayoutParams();
            params.width = reversePortrait ? FrameLayout.LayoutParams.FILL_PARENT : insets.right;
            params.height = reversePortrait ? insets.bottom : FrameLayout.LayoutParams.FILL_PARENT;
            params.gravity = reversePortrait ? Gravity.BOTTOM : Gravity.RIGHT;
            mNavBarTintView.requestLayout();
        }
    }

    /**
     *  Sets enabled/disabled status for ALL system area tinting at once.
     *
     *  @param enabled True to enable tinting, False to disable it.
     */
    public void setSystemBarsTintEnabled(boolean enabled) {
        if (mStatusBarTintView != null) {
            // GONE takes the tint view out of layout rather than only hiding it.
            mStatusBarTintView.setVisibility(enabled ? View.VISIBLE : View.GONE);
        }
        if (mNavBarTintView != null) {
            mNavBarTintView.setVisibility(enabled ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Configure the statusbar tint view.
     */
    private void setupStatusBarView(Activity activity, ViewGroup decorLayout, int color) {
        mStatusBarTintView = new View(activity);
        // The view is full width, as tall as the platform status bar, and pinned to the top of the
        // decor view.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, getInternalDimensionSize(activity.getResources(), STATUS_BAR_HEIGHT_RES_NAME));
        params.gravity = Gravity.TOP;
        mStatusBarTintView.setLayoutParams(params);
        mStatusBarTintView.setBackgroundResource(color);
        decorLayout.addView(mStatusBarTintView);
    }

    /**
     * Configure the navbar tint view
     */
    private void setupNavBarView(Context context, ViewGroup decorLayout, int color) {
        mNavBarTintView = new View(context);
        // The height starts at 0, so the nav tint stays invisible until fitSystemWindows gives it
        // a size.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, 0);
        mNavBarTintView.setLayoutParams(params);
        // The colour argument is a resource id used as the background resource, not a colour
        // value.
        mNavBarTintView.setBackgroundResource(color);
        decorLayout.addView(mNavBarTintView);
    }

    private int getInternalDimensionSize(Resources res, String key) {
        int result = 0;
        // getIdentifier returns 0 when no such dimen exists; the result then stays 0 and the
        // status tint has zero height.
        int resourceId = res.getIdentifier(key, "dimen", "android");
        if (resourceId > 0) {
            result = res.getDimensionPixelSize(resourceId);
        }
        return result;
    }

}
