/*
 * Image view that draws one fixed bitmap, centered and turned by a stored angle, on top of
 * whatever ImageView draws. The angle changes either directly through setDegrees, as
 * PullToRefreshRotateHeader does, or through a 500 ms linear animator. Each start of that animator
 * sweeps the angle once from 0 to 180 degrees.
 */
package com.gardetor.blackcard.widget;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import com.gardetor.blackcard.R;

public class RotateImage extends ImageView {
    /**
     * Starts at 180, so the bitmap is drawn upside down until the first setDegrees.
     */
    private float degrees = 180.0f;
    private Bitmap rotatingBitmap;

    private Paint paint;
    private ValueAnimator rotateAnimator = ObjectAnimator.ofFloat(0, 180);

    public RotateImage(Context context) {
        super(context);
        init();
    }

    public RotateImage(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RotateImage(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Loaded in every constructor, because onDraw needs the bitmap.
        rotatingBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.b3);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        rotateAnimator.setDuration(500);
        rotateAnimator.setInterpolator(new LinearInterpolator());
        rotateAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setDegrees((Float) animation.getAnimatedValue());
            }
        });
    }

    public void setDegrees(float degrees) {
        this.degrees = degrees;
        // postInvalidate allows the angle to be set from any thread, including the animator
        // callback.
        postInvalidate();
    }

    public void startRotation() {
        if (rotateAnimator != null && !rotateAnimator.isRunning()) {
            rotateAnimator.start();
        }
    }

    public void stopRotation() {
        if (rotateAnimator != null && rotateAnimator.isRunning()) {
            rotateAnimator.cancel();
            rotateAnimator.end();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        // Translating to the center and drawing at minus half the bitmap size makes the rotation
        // pivot on the bitmap's center. Integer division can shift it by half a pixel on odd
        // sizes.
        canvas.translate(getWidth() / 2, getHeight() / 2);
        canvas.rotate(degrees);
        canvas.drawBitmap(rotatingBitmap, -rotatingBitmap.getWidth() / 2, -rotatingBitmap.getHeight() / 2, paint);
        canvas.restore();
    }
}
