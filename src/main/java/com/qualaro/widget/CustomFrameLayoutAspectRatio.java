/*
 * Forces an exact height of width times the ratio before the children are measured; a ratio of
 * zero or less leaves the parent's height spec as given.
 */
package com.qualaro.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** A FrameLayout whose height follows its width times the aspect ratio (height / width) set. */
public class CustomFrameLayoutAspectRatio extends FrameLayout {
    private float aspectRatio = 0f;

    public CustomFrameLayoutAspectRatio(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAspectRatio(float aspectRatio) {
        this.aspectRatio = aspectRatio;
        // requestLayout makes a changed ratio apply on the next measure.
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (aspectRatio > 0) {
            // The height is truncated: a width of 1080 with a ratio of 0.5625 gives 607.5,
            // measured as 607.
            int height = (int) (MeasureSpec.getSize(widthMeasureSpec) * aspectRatio);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
