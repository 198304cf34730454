/*
 * Replacement of SwipeBackLayout (no registry serves the library): a FrameLayout put between the
 * window's decor view and its content; a drag that starts at an enabled edge moves the content with
 * the finger, and a release past a third of the width finishes the activity.
 */
package me.imid.swipebacklayout.lib;

import android.app.Activity;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class SwipeBackLayout extends FrameLayout {

    public static final int EDGE_LEFT = 1;

    public static final int STATE_IDLE = 0;
    public static final int STATE_DRAGGING = 1;

    private static final float THRESHOLD = 1 / 3f;

    public interface SwipeListener {
        void onScrollStateChange(int state, float scrollPercent);

        void onEdgeTouch(int edgeFlag);

        void onScrollOverThreshold();
    }

    private final List<SwipeListener> mListeners = new ArrayList<SwipeListener>();
    private final float mEdgeSize;
    private final int mTouchSlop;
    private Activity mActivity;
    private View mContent;
    private int mEdgeFlags;
    private boolean mTracking;
    private boolean mDragging;
    private float mDownX;
    private float mPercent;

    public SwipeBackLayout(Context context) {
        super(context);
        mEdgeSize = 20 * context.getResources().getDisplayMetrics().density;
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /** Moves the activity's content (the decor view's first child) into this layout. */
    public void attachToActivity(Activity activity) {
        mActivity = activity;
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        mContent = decor.getChildAt(0);
        decor.removeView(mContent);
        addView(mContent);
        decor.addView(this);
    }

    /** Edges (EDGE_LEFT) a drag may start from. */
    public void setEdgeTrackingEnabled(int edgeFlags) {
        mEdgeFlags = edgeFlags;
    }

    public void addSwipeListener(SwipeListener listener) {
        mListeners.add(listener);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        track(ev);
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // ACTION_DOWN always passes onInterceptTouchEvent first.
        if (ev.getActionMasked() != MotionEvent.ACTION_DOWN) {
            track(ev);
        }
        return mTracking;
    }

    private void track(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Only EDGE_LEFT is honored here; the library also tracks the right and bottom
                // edges.
                mTracking = (mEdgeFlags & EDGE_LEFT) != 0 && ev.getX() < mEdgeSize && mContent != null;
                mDragging = false;
                mDownX = ev.getX();
                if (mTracking) {
                    for (SwipeListener l : mListeners) {
                        l.onEdgeTouch(EDGE_LEFT);
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = Math.max(0, ev.getX() - mDownX);
                if (mTracking && (mDragging || dx > mTouchSlop)) {
                    mDragging = true;
                    boolean wasOver = mPercent >= THRESHOLD;
                    mPercent = dx / getWidth();
                    mContent.setTranslationX(dx);
                    for (SwipeListener l : mListeners) {
                        l.onScrollStateChange(STATE_DRAGGING, mPercent);
                        if (!wasOver && mPercent >= THRESHOLD) {
                            l.onScrollOverThreshold();
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    // On release only the distance counts, and the content jumps straight to open
                    // or closed. The library also weighs fling velocity and animates the settle
                    // with a STATE_SETTLING report, finishing the activity only once the content
                    // has slid off.
                    boolean close = ev.getActionMasked() == MotionEvent.ACTION_UP && mPercent >= THRESHOLD;
                    mContent.setTranslationX(close ? getWidth() : 0);
                    for (SwipeListener l : mListeners) {
                        l.onScrollStateChange(STATE_IDLE, close ? 1 : 0);
                    }
                    if (close) {
                        mActivity.finish();
                    }
                }
                mTracking = mDragging = false;
                mPercent = 0;
                break;
        }
    }
}
