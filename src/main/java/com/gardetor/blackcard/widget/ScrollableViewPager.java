/*
 * ViewPager whose swiping stays off until setCanScroll(true). While swiping is off, it neither
 * intercepts nor handles touches, so children still receive them and pages change only from code.
 */
package com.gardetor.blackcard.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class ScrollableViewPager extends ViewPager {
	private boolean canScroll = false;

	public ScrollableViewPager(Context context){
		super(context);
	}

	public ScrollableViewPager(Context context,AttributeSet attrs){
		super(context,attrs);
	}


	public void setCanScroll(boolean canScroll) {
		this.canScroll = canScroll;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (canScroll == true) {
			return super.onTouchEvent(event);
		}
		return false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (canScroll == true) {
			return super.onInterceptTouchEvent(event);
		}
		return false;
	}
}
