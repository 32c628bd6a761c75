/*
 * Image view that tints its drawable with a color state list, read from XML or passed to
 * setColorFilter. When the list is stateful, each drawable state change, such as pressed or
 * selected, picks the matching color again.
 */
package com.gardetor.blackcard.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {

    private ColorStateList tintColor;

    public TintableImageView(Context context) {
        super(context);
    }

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The one-argument constructor reads no attributes, so such views start untinted.
        initAttributes(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs, defStyleAttr);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, com.gardetor.blackcard.R.styleable.TintableImageView, defStyleAttr, 0);
        // Index 0 is the first attribute in the TintableImageView styleable.
        tintColor = typedArray.getColorStateList(0);
        typedArray.recycle();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        if (tintColor != null && tintColor.isStateful()) {
            applyTint();
        }
    }

    public void setColorFilter(ColorStateList tint) {
        this.tintColor = tint;
        // tint must be non-null. States with no matching entry fall back to 0, which is fully
        // transparent.
        super.setColorFilter(tint.getColorForState(getDrawableState(), 0));
    }

    private void applyTint() {
        super.setColorFilter(tintColor.getColorForState(getDrawableState(), 0));
    }
}
