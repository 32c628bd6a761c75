/*
 * Loading indicator that draws a center bitmap turned by a small angle, with up to three copies of
 * an orbit bitmap around it. An int animator moves a frame from 0 to 30 and back forever, and each
 * update stores the frame and redraws. startAnimation must be called to begin. Detaching from the
 * window cancels the animator and removes its listeners.
 */
package com.gardetor.blackcard.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.gardetor.blackcard.R;
import com.quavafen.util.DisplayUtils;

public class SpinningLoadingView extends ImageView {
    /**
     * The current animator value, 0..30. It is both the rotation angle in degrees and the selector
     * for how many orbit bitmaps appear.
     */
    private int frame;

    private Bitmap centerBitmap, orbitBitmap;

    private Rect bounds;
    private Paint paint;

    private ValueAnimator animator = ValueAnimator.ofInt(0, 30);

    public SpinningLoadingView(Context context) {
        this(context, null);
    }

    public SpinningLoadingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SpinningLoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initResources();
    }

    public void initResources() {
        centerBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ff);
        orbitBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.fp);
        bounds = new Rect();
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        // REVERSE with INFINITE makes the frame run 0→30→0 without a jump back to 0.
        animator.setRepeatMode(ValueAnimator.REVERSE);
    }

    public void startAnimation() {
        // Each call attaches a new listener; stopAnimation removes all of them.
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                frame = (Integer) animator.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    public void stopAnimation() {
        if (animator != null) {
            animator.cancel();
            animator.removeAllUpdateListeners();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.save();
        canvas.translate(getWidth()/2, getHeight()/2);

        // Frames 0..5 show no orbit bitmap, 6..9 show one, 10..19 two and 20..30 three. The dots
        // therefore appear one by one and vanish as the frame runs back.
        if (frame < 10 && frame > 5) {
            canvas.drawBitmap(orbitBitmap, -centerBitmap.getWidth() / 2, DisplayUtils.dip2px(16), paint);
        } else if (frame >= 10 && frame < 20) {
            canvas.drawBitmap(orbitBitmap, centerBitmap.getWidth() / 2, 0, paint);
            canvas.drawBitmap(orbitBitmap, -centerBitmap.getWidth() / 2, DisplayUtils.dip2px(16), paint);
        } else if (frame >= 20 && frame <= 30) {
            // Positions are relative to the view center. This dot sits 14dp in from the left edge
            // and 16dp above the center.
            canvas.drawBitmap(orbitBitmap, - getWidth()/2 +  DisplayUtils.dip2px(14), - DisplayUtils.dip2px(16), paint);
            canvas.drawBitmap(orbitBitmap, centerBitmap.getWidth() / 2, 0, paint);
            canvas.drawBitmap(orbitBitmap, -centerBitmap.getWidth() / 2, DisplayUtils.dip2px(16), paint);
        }

        // The rotation comes after the orbit bitmaps, so only the center bitmap turns, by at most
        // 30 degrees.
        canvas.rotate(frame);
        canvas.drawBitmap(centerBitmap, -centerBitmap.getWidth()/2, -centerBitmap.getHeight()/2, paint);

        canvas.restore();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopAnimation();
    }
}
