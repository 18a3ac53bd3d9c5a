/*
 * Makes the children of a nested-scrolling container follow overscroll and spring back.
 * onStartNestedScroll accepts every scroll and resets the offset, onNestedScroll adds up the
 * distance the scroller could not use and shifts each child of the target by that amount, and
 * onStopNestedScroll animates them back to 0. The target must be a ViewGroup, or the casts throw.
 */
package dpm.ge.controlcenter;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;

public class OverScrollBounceBehavior extends CoordinatorLayout.Behavior<View> {
    private int mOverScrollY;

    public OverScrollBounceBehavior() {
        // nothing to do
    }

    public OverScrollBounceBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, View child, View directTargetChild, View target, int nestedScrollAxes) {
        mOverScrollY = 0;
        return true;
    }

    @Override
    public void onNestedScroll(CoordinatorLayout coordinatorLayout, View child, View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
        if (dyUnconsumed == 0) {
            return;
        }
        // Dragging past the top reports negative values: -30 and then -20 give an offset of 30 and
        // then 50, so the children move down by 50 px.
        mOverScrollY -= dyUnconsumed;

        ViewGroup grid = (ViewGroup) target;
        int count = grid.getChildCount();
        for (int i = 0; i < count; i++) {
            View view = grid.getChildAt(i);
            view.setTranslationY(mOverScrollY);
        }
    }

    @Override
    public void onStopNestedScroll(CoordinatorLayout coordinatorLayout, View child, View target) {
        ViewGroup grid = (ViewGroup) target;
        int count = grid.getChildCount();
        for (int i = 0; i < count; i++) {
            View view = grid.getChildAt(i);
            // The offset itself is not reset here; the next onStartNestedScroll sets it back to 0.
            ViewCompat.animate(view).translationY(0).start();
        }
    }
}
