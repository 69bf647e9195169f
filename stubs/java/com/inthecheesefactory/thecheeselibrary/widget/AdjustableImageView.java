/*
 * Stand-in for com.inthecheesefactory.thecheeselibrary.widget.AdjustableImageView (the
 * "thecheeselibrary" widget): no package registry serves that library. Only what the app's layouts
 * need: an ImageView that keeps its picture's aspect ratio when it adjusts its bounds.
 */
package com.inthecheesefactory.thecheeselibrary.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class AdjustableImageView extends ImageView {

    public AdjustableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // With adjustViewBounds and a fixed width, the height follows the picture's ratio, also when
    // the picture is smaller than the width (a plain ImageView never scales it up).
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable d = getDrawable();
        if (getAdjustViewBounds() && d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0
                && MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY
                && MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = width * d.getIntrinsicHeight() / d.getIntrinsicWidth();
            if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
                height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
            }
            setMeasuredDimension(width, height);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
