/*
 * Shows a themed alert dialog with a text message, an optional title and up to three buttons. The
 * static create overloads fill the fragment's fields before it is shown. Later, onCreateDialog
 * reads those fields to inflate the text layout, and adds only the title and buttons whose
 * resource id is nonzero. The instance is retained across configuration changes so the fields and
 * listeners survive, and onDestroyView keeps the retained dialog open at that point. A separate
 * cancel callback can be set, and it fires after the base cancel handling.
 */
package com.galronor.android.library.photostudio.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.galronor.android.library.photostudio.Globals;
import com.galronor.android.library.photostudio.R;

/** Simple Dialog Fragment with text, title and up to three buttons.
 *
 */
public class SimpleDlgFrag extends ThemeDialogFragment {
    public static final String TAG = "simple_dialog_fragment";

    /**
     * A resource id of 0 means the matching title or button is left out of the dialog.
     */
    protected String mText;
    protected int mTitleRes, mPosRes, mNegRes, mNtrRes;
    /**
     * The listeners live only in fields and are not put in an arguments Bundle, so the retained
     * instance is what carries them across activity recreation.
     */
    protected DialogInterface.OnClickListener mPosListener, mNegListener, mNtrListener;
    private TextView mTextView;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
         // Without retention, a recreated fragment would come back with a null text, zero ids and
         // no listeners.
         setRetainInstance(true);

        // mThemeCtx is set in ThemeDialogFragment.onAttach, so this relies on the fragment being
        // attached first; the root is null because the dialog supplies the parent.
        View contentView = LayoutInflater.from(mThemeCtx).inflate(R.layout.simple_dialog, null);

        mTextView = (TextView)contentView.findViewById(R.id.simple_dialog_text);
        mTextView.setText(mText);

        AlertDialog.Builder builder = new AlertDialog.Builder(mThemeCtx).setView(contentView);

        // For example, the four-argument create passes 0 for the neutral and negative ids, so the
        // dialog gets a title and a single positive button.
        if (mTitleRes != 0)
            builder.setTitle(mTitleRes);
        if (mPosRes != 0)
            builder.setPositiveButton(mPosRes, mPosListener);
        if (mNtrRes != 0)
            builder.setNeutralButton(mNtrRes, mNtrListener);
        if (mNegRes != 0)
            builder.setNegativeButton(mNegRes, mNegListener);

        return builder.create();
    }

    /**
     * Each shorter overload delegates to a full eight-argument form, passing 0 and null for the
     * buttons it does not take.
     */
    public static SimpleDlgFrag create(int titleRes, int textRes,
                                        int posRes, DialogInterface.OnClickListener posListener) {
        return create(titleRes,textRes, posRes, posListener, 0, null, 0, null);
    }

    public static SimpleDlgFrag create(int titleRes, String text,
                                       int posRes, DialogInterface.OnClickListener posListener) {
        return create(titleRes,text, posRes, posListener, 0, null, 0, null);
    }

    public static SimpleDlgFrag create(int titleRes, int textRes,
                                       int posRes, DialogInterface.OnClickListener posListener,
                                       int ntrRes, DialogInterface.OnClickListener ntrListener) {
        return create(titleRes, textRes, posRes, posListener, ntrRes, ntrListener, 0, null);
    }

    public static SimpleDlgFrag create(int titleRes, String text,
                                       int posRes, DialogInterface.OnClickListener posListener,
                                       int ntrRes, DialogInterface.OnClickListener ntrListener) {
        return create(titleRes, text, posRes, posListener, ntrRes, ntrListener, 0, null);
    }

    /**
     * The text is resolved right away through Globals.res, so ZPC.onCreate must have set
     * Globals.res before this is called.
     */
    public static SimpleDlgFrag create(int titleRes, int textRes,
                                         int posRes, DialogInterface.OnClickListener posListener,
                                         int ntrRes, DialogInterface.OnClickListener ntrListener,
                                         int negRes, DialogInterface.OnClickListener negListener) {
        SimpleDlgFrag frag = new SimpleDlgFrag();

        frag.mTitleRes = titleRes;
        frag.mText = Globals.res.getString(textRes);
        frag.mPosRes = posRes;
        frag.mPosListener = posListener;
        frag.mNtrRes = ntrRes;
        frag.mNtrListener = ntrListener;
        frag.mNegRes = negRes;
        frag.mNegListener = negListener;

        return frag;
    }

    /**
     * The text is stored as given and later passed unchanged to setText.
     */
    public static SimpleDlgFrag create(int titleRes, String text,
                                       int posRes, DialogInterface.OnClickListener posListener,
                                       int ntrRes, DialogInterface.OnClickListener ntrListener,
                                       int negRes, DialogInterface.OnClickListener negListener) {
        SimpleDlgFrag frag = new SimpleDlgFrag();

        frag.mTitleRes = titleRes;
        frag.mText = text;
        frag.mPosRes = posRes;
        frag.mPosListener = posListener;
        frag.mNtrRes = ntrRes;
        frag.mNtrListener = ntrListener;
        frag.mNegRes = negRes;
        frag.mNegListener = negListener;

        return frag;
    }

    @Override public void onDestroyView() {
        // Keep the retained dialog from being dismissed when its view is destroyed
        if ((getDialog() != null) && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }

    /**
     * This callback takes no arguments, unlike DialogInterface.OnCancelListener, and is held in a
     * single field that the setter replaces.
     */
    public interface OnCancelListener {
        public void onCancelled();
    }

    private OnCancelListener mOnCancelListener;

    public void setOnCancelListener(OnCancelListener l) {
        mOnCancelListener = l;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // It fires on a cancel, such as the back key or a touch outside, and not on a button
        // click, which dismisses the dialog instead.
        super.onCancel(dialog);
        if (mOnCancelListener != null)
            mOnCancelListener.onCancelled();
    }

}
