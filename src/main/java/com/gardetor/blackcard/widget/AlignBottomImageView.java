/*
 * Draws its drawable scaled to cover the whole view, without using ImageView's own matrix drawing.
 * Bounds are recomputed when a drawable is set and again after each layout, so a drawable set
 * before the view has a size is fitted once layout runs. A relatively wider image fills the height
 * and is centered, overflowing equally on both sides. A relatively taller image fills the width
 * and is aligned to the bottom, so only its top is cropped.
 */
package com.gardetor.blackcard.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/** 可以设置底部
 * */
public class AlignBottomImageView extends ImageView {

    public AlignBottomImageView(Context context) {
        super(context);
    }

    public AlignBottomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AlignBottomImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        setDrawableBound(drawable);
    }

    public void setDrawableBound(Drawable drawable) {
        if (drawable == null) {
            return;
        }
        // A size of zero means the view is not laid out yet or the drawable has no intrinsic size;
        // the bounds are then left unchanged.
        int viewWidth = getWidth();
        int viewHeight = getHeight();
        int imageWidth = drawable.getIntrinsicWidth();
        int imageHeight = drawable.getIntrinsicHeight();
        if( viewWidth == 0
        		|| viewHeight == 0
        		|| imageWidth == 0
        		|| imageHeight == 0 )
        	return;
        
        // Compares aspect ratios by cross-multiplying. View 100x100 with image 200x100: 20000 >
        // 10000, so the scaled width is 200, offset 50 and bounds -50..150.
        if (imageWidth * viewHeight > viewWidth * imageHeight) {
            int offset = (imageWidth * viewHeight / imageHeight - viewWidth) / 2;
            drawable.setBounds(-offset, 0, viewWidth + offset, viewHeight);
        } else {
            // A negative top keeps the bottom flush. Image 100x200 in view 100x100: scaled height
            // 200, offset -100, bounds (0,-100,100,100).
            int offset = -(imageHeight * viewWidth / imageWidth - viewHeight);
            drawable.setBounds(0, offset, viewWidth, viewHeight);
            invalidate();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        setDrawableBound(getDrawable());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The drawable is drawn at its own bounds and super.onDraw is skipped, so scaleType,
        // padding and the image matrix have no effect.
        Drawable drawable = getDrawable();
        if (drawable != null) {
            drawable.draw(canvas);
        }
    }
}
