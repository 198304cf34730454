/*
 * Base activity that turns horizontal flings into navigation. onTouchEvent hands each touch event
 * to a GestureDetector, whose listener checks the stored direction and target tag before acting.
 * Callers must set a non-null tag with setSlideToFragmentTag and a direction with
 * setSlideDirection. Until both are set, every fling is ignored. A matching fling with the RIGHT
 * setting opens SwipeActivity with a slide animation.
 */
package com.actions.earphonesports.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.actions.earphonesports.R;

public class SlideFragmentActivity extends AppCompatActivity {

    /**
     * Direction codes stored in mSlideDirection. NONE is the default and matches neither branch in
     * onFling, so flings do nothing until a direction is set.
     */
    public static final int SLIDE_DIRECTION_NONE = -1;
    public static final int SLIDE_DIRECTION_LEFT = 0;
    public static final int SLIDE_DIRECTION_RIGHT = 1;
    private int mSlideDirection = SLIDE_DIRECTION_NONE;

    private String mSlideToFragmentTag;

    private GestureDetector mGestureDetector;
    private GestureDetector.OnGestureListener mOnGestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onFling(
                MotionEvent e1,
                MotionEvent e2,
                float velocityX,
                float velocityY) {
            // Becomes true only when the fling matched the stored direction. That value flows back
            // through the detector into onTouchEvent as the activity's handled flag.
            boolean result = false;
            if (mSlideToFragmentTag != null) {
                // Velocity is in pixels per second and is positive toward the right. For example,
                // with LEFT set, a fling at 450 triggers the slide, while 200 does not because it
                // must exceed 300.
                if (mSlideDirection == SLIDE_DIRECTION_LEFT && velocityX > 300) {
                    slideToTargetFragment(mSlideToFragmentTag, SLIDE_DIRECTION_LEFT);
                    result = true;
                } else if (mSlideDirection == SLIDE_DIRECTION_RIGHT && velocityX < -300) {
                    // RIGHT needs the mirror case: velocityX below -300, which is a leftward fling
                    // at least as fast.
                    slideToTargetFragment(mSlideToFragmentTag, SLIDE_DIRECTION_RIGHT);
                    result = true;
                }
            }
            return result;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mGestureDetector = new GestureDetector(this, mOnGestureListener);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches that no view consumed arrive here, and the detector's answer decides whether the
        // activity reports them as handled.
        return mGestureDetector.onTouchEvent(event);
    }

    public void setSlideDirection(int slideDirection) {
        mSlideDirection = slideDirection;
    }

    public void setSlideToFragmentTag(String tag) {
        mSlideToFragmentTag = tag;
    }

    /**
     * Only the RIGHT direction starts SwipeActivity. overridePendingTransition must follow
     * startActivity directly so the slide animations apply to that transition.
     */
    private void slideToTargetFragment(String slideToFragmentTag, int slideDirection) {
        if (slideDirection == SLIDE_DIRECTION_RIGHT) {
            startActivity(new Intent(
                            this,
                            SwipeActivity.class
                    )
            );
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
        }
    }
}
