/*
 * Countdown button. start disables it and posts a tick every second on the main thread. Each tick
 * lowers the count and updates the text; at zero it restores the saved text, re-enables the button
 * and tells the listener.
 */
package com.quavafen.account;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.Button;

import com.gardetor.blackcard.R;

/**
 * Button for requesting a verify code: start() disables it and counts down 60 seconds.
 */
public class VerifyCodeButton extends Button {
    private static final int COUNTDOWN_SECONDS = 60;

    /**
     * Bound to the main looper, so ticks change the view on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private TimeListener timeListener;
    private int remaining;
    private boolean counting;
    /** The text shown before the countdown, restored when it ends. */
    private CharSequence idleText;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            remaining--;
            // Started at 60, the text shows 60 at once, 59 after one second and 1 after 59
            // seconds; the tick at 60 seconds restores the button.
            if (remaining > 0) {
                showRemaining();
                handler.postDelayed(this, 1000);
            } else {
                counting = false;
                setText(idleText);
                setEnabled(true);
                if (timeListener != null) {
                    timeListener.onTimeEnd();
                }
            }
        }
    };

    public VerifyCodeButton(Context context) {
        super(context);
    }

    public VerifyCodeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTimeListener(TimeListener timeListener) {
        this.timeListener = timeListener;
    }

    public void start() {
        handler.removeCallbacks(tick);
        // During a restart the current text is the countdown, so the saved idle text is kept.
        if (!counting) {
            idleText = getText();
        }
        counting = true;
        remaining = COUNTDOWN_SECONDS;
        setEnabled(false);
        showRemaining();
        handler.postDelayed(tick, 1000);
    }

    public void reset(String text) {
        destroy();
        setText(text);
        setEnabled(true);
    }

    public void destroy() {
        handler.removeCallbacks(tick);
        // Stops without restoring the text, enabling the button or calling the listener; reset
        // adds the first two.
        counting = false;
    }

    private void showRemaining() {
        setText(getContext().getString(R.string.verify_countdown, remaining));
    }

    public interface TimeListener {
        void onTimeEnd();
    }
}
