/*
 * startScrollerTask records the scroll offset and checks it again 100 ms later. While the offset
 * keeps changing, the task re-arms itself through startScrollerTask, sampling anew each time. Once
 * two samples match, the listener is called a single time. Nothing in this class starts the task,
 * so a caller must invoke startScrollerTask. With no listener set, the stop passes unreported.
 */
package com.lorroto.fidyguidev2.navigation.customs;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * A HorizontalScrollView that reports when scrolling has stopped after the finger is released.
 */
public class MyHorizontalScrollView extends HorizontalScrollView {

    public interface OnScrollStoppedListener {
        void onScrollStopped();
    }

    /**
     * Gap between samples in ms. A scroll still moving after 100 ms re-arms, so the report comes
     * at least 100 ms after the last movement.
     */
    private static final int CHECK_INTERVAL = 100;

    private OnScrollStoppedListener onScrollStoppedListener;
    private int lastScrollX;

    // Compares the position with the one seen a moment ago, and reports once it no longer changes.
    private final Runnable scrollerTask = new Runnable() {
        @Override
        public void run() {
            if (lastScrollX == getScrollX()) {
                if (onScrollStoppedListener != null) {
                    onScrollStoppedListener.onScrollStopped();
                }
            } else {
                startScrollerTask();
            }
        }
    };

    public MyHorizontalScrollView(Context context) {
        super(context);
    }

    public MyHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void startScrollerTask() {
        // Each call overwrites the sample, so the next check compares against the offset taken
        // when it was armed.
        lastScrollX = getScrollX();
        postDelayed(scrollerTask, CHECK_INTERVAL);
    }

    public void setOnScrollStoppedListener(OnScrollStoppedListener listener) {
        onScrollStoppedListener = listener;
    }
}
