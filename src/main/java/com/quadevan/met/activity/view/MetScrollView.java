/*
 * ScrollView that scrolls while its children keep receiving the same touch stream.
 */
package com.quadevan.met.activity.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class MetScrollView extends ScrollView {

    /**
     * True while the current gesture is being scrolled by this view.
     */
    private boolean touchIntercepted = false; 
    
    public MetScrollView(Context context) {
        super(context);
    }
    
    public MetScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public MetScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
    
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Intercepted events are handled here while children keep receiving them,
        // until the gesture ends with ACTION_UP.
        if(ev.getActionMasked() == MotionEvent.ACTION_UP && touchIntercepted) {
            touchIntercepted = false;
            // The closing UP still reaches this view's own handler so the scroll ends. Returning
            // true makes Android send the child a cancel.
            onTouchEvent(ev);
            return true;
        }
        // The ScrollView's own decision is recorded, and from then on each event is fed to
        // onTouchEvent by hand.
        touchIntercepted = super.onInterceptTouchEvent(ev);
        if(touchIntercepted) {
            onTouchEvent(ev);
        }
        // Returning false keeps the children as the touch targets until UP.
        return false;
    }
}
