/*
 * Shows a non-cancelable dialog with a progress layout and one text resource, and retains the
 * fragment instance so the dialog survives activity re-creation.
 */
package com.galronor.android.library.photostudio.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.galronor.android.library.photostudio.R;

public class ProgressDlgFrag extends ThemeDialogFragment
{
	public static final String TAG = "progress_dialog_fragment";

	protected int mTextRes;
	private TextView mTextView;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		setRetainInstance(true);
		setCancelable(false);
		View view = LayoutInflater.from(mThemeCtx).inflate(R.layout.progress_dialog, null);
		mTextView = (TextView)view.findViewById(R.id.progress_dialog_text);
		// `mTextRes` must be set beforehand, via `create`, because `setText` expects a resource
		// id.
		mTextView.setText(mTextRes);
		return new AlertDialog.Builder(mThemeCtx).setView(view).create();
	}

	/**
	 * The text is passed in a field rather than in fragment arguments.
	 */
	public static ProgressDlgFrag create(int textRes)
	{
		ProgressDlgFrag frag = new ProgressDlgFrag();
		frag.mTextRes = textRes;
		return frag;
	}

	@Override
	public void onDestroyView()
	{
		if (getDialog() != null && getRetainInstance())
			getDialog().setDismissMessage(null); // keep the retained dialog from being dismissed with the view
		super.onDestroyView();
	}
}
