package com.mibenor.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;

/**
 * A button that calls its LongTouchListener when pressed, then again every interval until it is
 * released. It works in onTouchEvent, so an OnTouchListener that returns false still reaches it.
 */
public class LongTouchBtn extends Button {

    private LongTouchListener listener;
    private int interval;

    /**
     * Reposts itself, so it keeps running until removeCallbacks stops it.
     */
    private final Runnable repeat = new Runnable() {
        @Override
        public void run() {
            listener.onLongTouch();
            // If the listener throws, nothing is reposted and the repeat ends.
            postDelayed(this, interval);
        }
    };

    public LongTouchBtn(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public interface LongTouchListener {
        void onLongTouch();
    }

    /**
     * The interval is in milliseconds; a change takes effect at the next repost.
     */
    public void setOnLongTouchListener(LongTouchListener listener, int intervalMs) {
        this.listener = listener;
        this.interval = intervalMs;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without a listener, touches get only the Button's own handling.
        if (listener != null) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Cleared first, so a second down does not start a second chain.
                    removeCallbacks(repeat);
                    // The first call happens on the down itself, not after one interval.
                    repeat.run();
                    break;
                // Only up or cancel stops the repeat; moving off the button does not.
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    removeCallbacks(repeat);
                    break;
                default:
                    break;
            }
        }
        // Still passed on, so pressed state and clicks keep working.
        return super.onTouchEvent(event);
    }
}
