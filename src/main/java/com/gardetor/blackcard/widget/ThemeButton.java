/*
 * Centered text button whose background drawable and pressed overlay depend on its laid-out
 * height. Each layout records the full view rectangle. Heights over 40dp get the larger corner
 * radius and background, and other heights get the smaller ones. While pressed, onDraw paints a
 * translucent black rounded rectangle over the text and background.
 */
package com.gardetor.blackcard.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import com.gardetor.blackcard.R;
import com.quavafen.util.DisplayUtils;

public class ThemeButton extends TextView {

    private Paint fillPaint;

    // 按钮的实际区域
    private RectF rectBounds = new RectF();

    private int cornerRadius;

    public ThemeButton(Context context) {
        super(context);
        initPaint();
    }

    public ThemeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public ThemeButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }

    private void initPaint() {
        setGravity(Gravity.CENTER);
        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);
        // ARGB with a low alpha, so the pressed state darkens the button rather than covering it.
        fillPaint.setColor(0x1f000000);
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        // Redraws on each press change so the overlay appears and disappears at once.
        invalidate();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // A height of 48dp gives 4dp corners and background aj; 36dp gives 2dp corners and ai.
        boolean isBigButton = getHeight() > DisplayUtils.dip2px(40);
        cornerRadius = isBigButton ? DisplayUtils.dip2px(4) : DisplayUtils.dip2px(2);

        // Matches the view bounds, so the overlay covers the whole button, padding included.
        rectBounds.set(0, 0, getWidth(), getHeight());
        setBackgroundResource(isBigButton ? R.drawable.aj : R.drawable.ai);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (isPressed()) {
            canvas.drawRoundRect(rectBounds, cornerRadius, cornerRadius, fillPaint);
        }
    }
}
