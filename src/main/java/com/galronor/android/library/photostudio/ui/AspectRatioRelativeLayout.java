/*
 * A RelativeLayout that sizes itself to the largest box with a width-to-height ratio of
 * mAspectRatio (default 1) fitting within the sizes its parent offers, and then measures its
 * children at that exact size.
 */
package com.galronor.android.library.photostudio.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

public class AspectRatioRelativeLayout extends RelativeLayout
{
    private float mAspectRatio = 1;

    public AspectRatioRelativeLayout(Context context)
    {
        super(context);
    }

    public AspectRatioRelativeLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public AspectRatioRelativeLayout(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int widthSize = View.MeasureSpec.getSize(widthMeasureSpec) ;
        int heightSize = View.MeasureSpec.getSize(heightMeasureSpec);
        // Example with ratio 1.5: offered 1000x600, height 1000/1.5 = 666 exceeds 600, so width
        // becomes 900 and height stays 600; offered 1000x800, height becomes 666 and width stays
        // 1000.
        int calculatedHeight = (int)(widthSize / mAspectRatio);
        if (calculatedHeight > heightSize)
        {
            widthSize = (int) (heightSize * mAspectRatio);
        }
        else
        {
            heightSize = calculatedHeight;
        }

        widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(widthSize, View.MeasureSpec.EXACTLY);
        heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(heightSize, View.MeasureSpec.EXACTLY);

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Only stores the ratio; it takes effect at the next measure pass.
     */
    public void setAspectRatio(float ratio)
    {
        mAspectRatio = ratio;
    }
}
