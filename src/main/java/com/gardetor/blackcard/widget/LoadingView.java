/*
 * Vertical, horizontally centered block that shows a progress indicator from an inflated layout
 * above a fixed caption. Every constructor builds the whole tree once through initView. show and
 * hide switch only the progress bar between VISIBLE and GONE. The caption and the view itself stay
 * visible either way.
 */
package com.gardetor.blackcard.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardetor.blackcard.R;
import com.quavafen.util.DisplayUtils;

public class LoadingView extends LinearLayout {
    /**
     * Field initializers run after the LinearLayout constructor returns, so getContext() is
     * already set here.
     */
    private TextView titleView = new TextView(getContext());
    private ProgressBar progressBar;

    public LoadingView(Context context) {
        super(context);
        initView();
    }

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public LoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        // Inflating with a null parent drops the layout params of the layout root, so addView
        // gives it the LinearLayout defaults.
        RelativeLayout pbContent = (RelativeLayout) LayoutInflater.from(getContext()).inflate(R.layout.bl, null);
        addView(pbContent);

        // The inflated layout must contain pb_loading; otherwise progressBar is null and show and
        // hide throw.
        progressBar = (ProgressBar) pbContent.findViewById(R.id.pb_loading);

        LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, DisplayUtils.dip2px(16), 0, 0);

        layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // The 20dp top margin spaces the caption below the progress content.
        layoutParams.setMargins(0, DisplayUtils.dip2px(20), 0, 0);

        titleView.setLayoutParams(layoutParams);
        titleView.setText(R.string.cs);
        // SP units make the caption follow the user's font scale.
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        titleView.setTextColor(getResources().getColor(R.color.bv));
        titleView.setGravity(Gravity.CENTER);

        addView(titleView);

    }

    public void show() {
        progressBar.setVisibility(View.VISIBLE);
    }

    public void hide() {
        progressBar.setVisibility(View.GONE);
    }
}
