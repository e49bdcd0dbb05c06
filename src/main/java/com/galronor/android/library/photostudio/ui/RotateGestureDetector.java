/*
 * Turns a two-finger touch stream into rotation callbacks: the angle of the line between the two
 * pointers is tracked in degrees, and changes are reported as a difference from the last accepted
 * angle. Adding or removing a pointer ends the running gesture and resets the baseline. A new
 * gesture starts once the angle moves more than `ANGLE_SLOP` away from the baseline.
 */
package com.galronor.android.library.photostudio.ui;

import android.view.MotionEvent;

public class RotateGestureDetector
{
	private static final double ANGLE_SLOP = 1.0;

	private OnRotationGestureListener mListener;

	private boolean mInProgress;

	private float mFocusX, mFocusY;

	private double mInitAngle, mCurrAngle, mPrevAngle;

	public RotateGestureDetector(OnRotationGestureListener listener)
	{
		mListener = listener;
	}

	public boolean onTouchEvent(MotionEvent event)
	{
		final int action = event.getActionMasked();
		final boolean streamComplete = action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL;
		final boolean streamDown = action == MotionEvent.ACTION_DOWN;

		if (streamDown || streamComplete)
		{
			if (mInProgress)
			{
				mListener.onRotateEnd(this);
				mInProgress = false;
			}
			// With one pointer the angle is atan2(0,0)=0, and |0-(-1)| = 1 is not above the slop,
			// so a single finger never begins a rotation.
			mInitAngle = -ANGLE_SLOP;
			if (streamComplete)
				return true;
		}

		final boolean pointerUp = action == MotionEvent.ACTION_POINTER_UP;
		final boolean configChanged = pointerUp || action == MotionEvent.ACTION_POINTER_DOWN;
		final int skipIndex = pointerUp ? event.getActionIndex() : -1;

		final int count = event.getPointerCount();
		float sumX = 0, sumY = 0, deltaX = 0, deltaY = 0;
		for (int i = 0; i < count; i++)
		{
			if (skipIndex == i) continue;
			sumX += event.getX(i);
			sumY += event.getY(i);
		}
		// The lifting pointer is left out of the focus average; for example, 3 pointers with one
		// going up are divided by 2.
		final int div = pointerUp ? count - 1 : count;
		final float focusX = sumX / div;
		final float focusY = sumY / div;
		// The angle is taken only with exactly two pointers; in every other case the deltas stay 0
		// and the angle is 0.
		if (count == 2 && !pointerUp)
		{
			deltaX = event.getX(0) - event.getX(1);
			deltaY = event.getY(0) - event.getY(1);
		}
		double angle = Math.toDegrees(Math.atan2(deltaY, deltaX));

		final boolean wasInProgress = mInProgress;
		mFocusX = focusX;
		mFocusY = focusY;
		if (mInProgress && configChanged)
		{
			mListener.onRotateEnd(this);
			mInProgress = false;
			mInitAngle = angle;
		}
		if (configChanged)
			mInitAngle = mPrevAngle = mCurrAngle = angle;

		// `wasInProgress` is true only when a pointer change just ended the gesture, so the
		// gesture restarts at once from the new baseline.
		if (!mInProgress && (wasInProgress || Math.abs(angle - mInitAngle) > ANGLE_SLOP))
		{
			mPrevAngle = mCurrAngle = angle;
			mInProgress = mListener.onRotateBegin(this);
		}

		if (action == MotionEvent.ACTION_MOVE)
		{
			mCurrAngle = angle;
			boolean updatePrevious = true;
			// If `onRotate` returns false, `mPrevAngle` is kept, so the next `getAngle` adds up
			// the change since the last accepted value.
			if (mInProgress)
				updatePrevious = mListener.onRotate(this);
			if (updatePrevious)
				mPrevAngle = mCurrAngle;
		}

		return true;
	}

	public double getAngle()
	{
		// The change in degrees since the last accepted angle; for example, previous 10 and
		// current 13 gives 3.
		return mCurrAngle - mPrevAngle;
	}

	public float getFocusX()
	{
		return mFocusX;
	}

	public float getFocusY()
	{
		return mFocusY;
	}

	public interface OnRotationGestureListener
	{
		boolean onRotate(RotateGestureDetector detector);
		boolean onRotateBegin(RotateGestureDetector detector);
		void onRotateEnd(RotateGestureDetector detector);
	}

	public static class SimpleRotateGestureListener implements OnRotationGestureListener
	{
		public boolean onRotate(RotateGestureDetector detector) { return false; }
		public boolean onRotateBegin(RotateGestureDetector detector) { return true; }
		public void onRotateEnd(RotateGestureDetector detector) { }
	}
}
