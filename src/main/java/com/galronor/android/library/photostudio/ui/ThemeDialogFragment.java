/*
 * Dialog fragment base that, on each attach, wraps the host activity in a light device-default
 * theme context, which subclasses use to build their dialogs.
 */
package com.galronor.android.library.photostudio.ui;

import android.app.Activity;
import android.app.DialogFragment;
import android.view.ContextThemeWrapper;

/** Basic Dialog Fragment with theme support.
 *
 */
public class ThemeDialogFragment extends DialogFragment {
    protected ContextThemeWrapper mThemeCtx;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mThemeCtx = new ContextThemeWrapper(activity, android.R.style.Theme_DeviceDefault_Light);
    }
}
