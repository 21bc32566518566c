/*
 * A SwipyRefreshLayout whose own touch handling can be switched off. With automaticRefreshing set
 * to false, onTouchEvent returns false without reaching the base class, so this handler never
 * drives a refresh swipe. Handling is enabled by default.
 */
package pl.raldefen.reader.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayout;

public class SwipyRefreshLayoutSpec extends SwipyRefreshLayout {

    private boolean automaticRefreshing = true;

    public SwipyRefreshLayoutSpec(Context context) {
        super(context);
    }
    public SwipyRefreshLayoutSpec(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public void setAutomaticRefreshing(boolean ar){
        automaticRefreshing = ar;
    }
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if(automaticRefreshing){
            return super.onTouchEvent(ev);
        }
        else {
            // Returning false reports the event as not consumed. onInterceptTouchEvent is not
            // overridden and still runs the base behaviour.
            return false;
        }
    }
}
