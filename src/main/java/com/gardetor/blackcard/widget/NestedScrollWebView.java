/*
 * WebView that acts as a nested-scrolling child, so a parent can take vertical drag distance
 * before and after the page scrolls. Every NestedScrollingChild method is delegated to a
 * NestedScrollingChildHelper created in each constructor. onTouchEvent starts a nested scroll on
 * down and offers each move to the parent first through dispatchNestedPreScroll. It then scrolls
 * itself with the rest, reports any leftover through dispatchNestedScroll, and stops on up, cancel
 * or a second pointer. Window shifts reported by the parent are added up and applied to event
 * coordinates, so the WebView sees a steady finger position.
 */
package com.gardetor.blackcard.widget;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class NestedScrollWebView extends WebView implements NestedScrollingChild {
    public static final String TAG = NestedScrollWebView.class.getSimpleName();

    /**
     * Total vertical shift reported during this gesture. It is reset on each ACTION_DOWN and added
     * to the y of every later event.
     */
    private int nestedOffsetY;
    private NestedScrollingChildHelper childHelper;

    private int lastY;
    /**
     * Reused out-arrays for the helper. As passed below, scrollOffset receives the consumed
     * distance in dispatchNestedPreScroll, while scrollConsumed receives the window offset.
     */
    private final int[] scrollConsumed = new int[2];
    private final int[] scrollOffset = new int[2];

    public NestedScrollWebView(Context context) {
        super(context);
        initNestedScrolling();
    }

    public NestedScrollWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initNestedScrolling();
    }

    public NestedScrollWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initNestedScrolling();
    }

    private void initNestedScrolling() {
        childHelper = new NestedScrollingChildHelper(this);
        setNestedScrollingEnabled(true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean returnValue = false;

        // The copy takes this move's extra offsets so super sees coordinates that shift with the
        // view; it is recycled before returning.
        final MotionEvent vtev = MotionEvent.obtain(event);
        final int action = MotionEventCompat.getActionMasked(event);

        if (action == MotionEvent.ACTION_DOWN) {
            nestedOffsetY = 0;
        }
        // The raw y is read before the offset is applied, so lastY and deltaY use untranslated
        // coordinates.
        final int offsetY = (int) event.getY();
        event.offsetLocation(0, nestedOffsetY);
        vtev.offsetLocation(0, nestedOffsetY);

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                lastY = offsetY;
                startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL);
                returnValue = super.onTouchEvent(event);
                break;

            case MotionEvent.ACTION_MOVE:
                // A positive deltaY means the finger moved up, so the content should scroll down.
                int deltaY = lastY - offsetY;
                if (dispatchNestedPreScroll(0, deltaY, scrollOffset, scrollConsumed)) {
                    // Removes what the parent took. scrollOffset[1] holds the consumed y because
                    // it is passed in the consumed slot.
                    deltaY -= scrollOffset[1];
                    vtev.offsetLocation(0, scrollConsumed[1]);
                    nestedOffsetY += scrollConsumed[1];
                }

                lastY = offsetY - scrollConsumed[1];
                int oldY = getScrollY();
                // Scrolling stops at the top and the rest becomes unconsumed. With scrollY 10 and
                // deltaY -30: newScrollY is 0, dyConsumed -10 and dyUnconsumed -20, which the
                // parent can use.
                int newScrollY = Math.max(0, oldY + deltaY);
                int dyConsumed = newScrollY - oldY;
                int dyUnconsumed = deltaY - dyConsumed;

                if (dispatchNestedScroll(0, dyConsumed, 0, dyUnconsumed, scrollConsumed)) {
                    lastY -= scrollConsumed[1];
                    vtev.offsetLocation(0, scrollConsumed[1]);
                    nestedOffsetY += scrollConsumed[1];
                }
                // Only ACTION_MOVE passes the shifted copy to super; down, up and cancel pass the
                // original event.
                returnValue = super.onTouchEvent(vtev);
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_UP:
                stopNestedScroll();
                returnValue = super.onTouchEvent(event);
                break;

            // Other actions, such as ACTION_POINTER_UP, are not handed to the WebView and return
            // false.
            default:
                break;
        }
        vtev.recycle();
        return returnValue;
    }

    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        childHelper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return childHelper.isNestedScrollingEnabled();
    }

    @Override
    public boolean startNestedScroll(int axes) {
        return childHelper.startNestedScroll(axes);
    }

    @Override
    public void stopNestedScroll() {
        childHelper.stopNestedScroll();
    }

    @Override
    public boolean hasNestedScrollingParent() {
        return childHelper.hasNestedScrollingParent();
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        return childHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return childHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return childHelper.dispatchNestedPreFling(velocityX, velocityY);
    }
}
