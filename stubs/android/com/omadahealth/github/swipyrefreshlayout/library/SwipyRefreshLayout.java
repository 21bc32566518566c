/*
 * Stand-in for SwipyRefreshLayout of the SwipyRefreshLayout library
 * (com.omadahealth.github.swipyrefreshlayout), which is not served here. A small working
 * pull-to-refresh layout with only what the app calls: the two constructors, setDirection,
 * setRefreshing and setOnRefreshListener. Pulling the list up past its end by PULL_DISTANCE_DP
 * and letting go fires the listener with the direction; a dot at the bottom edge shows the pull
 * and stays while refreshing.
 */
package com.omadahealth.github.swipyrefreshlayout.library;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * Holds one scrolling child (the list), laid out to fill the layout.
 */
public class SwipyRefreshLayout extends ViewGroup {

    /**
     * How far the list must be pulled, in dp, for a refresh to start on release.
     */
    private static final int PULL_DISTANCE_DP = 64;
    private static final int INDICATOR_RADIUS_DP = 12;

    private final int touchSlop;
    private final float refreshDistance;
    private final float indicatorRadius;
    private final Paint indicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private SwipyRefreshLayoutDirection direction = SwipyRefreshLayoutDirection.BOTTOM;
    private OnRefreshListener listener;
    private boolean refreshing = false;

    private boolean beingDragged = false;
    private float initialY;
    private float pullDistance = 0;

    public SwipyRefreshLayout(Context context) {
        this(context, null);
    }

    public SwipyRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        refreshDistance = PULL_DISTANCE_DP * density;
        indicatorRadius = INDICATOR_RADIUS_DP * density;
        indicatorPaint.setColor(Color.DKGRAY);
    }

    public void setDirection(SwipyRefreshLayoutDirection direction) {
        this.direction = direction;
    }

    /**
     * Shows or hides the refresh indicator. Does not call the listener.
     */
    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
        invalidate();
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    /**
     * A pull counts only when the list can't scroll further down, i.e. it shows its end.
     */
    private boolean canChildScrollDown() {
        return getChildCount() > 0 && getChildAt(0).canScrollVertically(1);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!isEnabled() || refreshing || canChildScrollDown()) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                initialY = ev.getY();
                beingDragged = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // The finger moves up at the end of the list: the pull begins and the layout
                // takes the gesture from the list.
                if (initialY - ev.getY() > touchSlop) {
                    beingDragged = true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                beingDragged = false;
                break;
        }
        return beingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isEnabled() || refreshing) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Reached when the list did not take the touch, e.g. over an empty area.
                initialY = ev.getY();
                beingDragged = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                pullDistance = Math.max(0, initialY - ev.getY());
                if (pullDistance > touchSlop) {
                    beingDragged = true;
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                boolean pulledFarEnough = beingDragged && pullDistance >= refreshDistance;
                stopDragging();
                if (pulledFarEnough) {
                    setRefreshing(true);
                    if (listener != null) {
                        listener.onRefresh(direction);
                    }
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                stopDragging();
                return false;
        }
        return false;
    }

    private void stopDragging() {
        beingDragged = false;
        pullDistance = 0;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (getChildCount() > 0) {
            getChildAt(0).measure(
                    MeasureSpec.makeMeasureSpec(getMeasuredWidth() - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(getMeasuredHeight() - getPaddingTop() - getPaddingBottom(), MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (getChildCount() > 0) {
            View child = getChildAt(0);
            child.layout(getPaddingLeft(), getPaddingTop(),
                    getPaddingLeft() + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
        }
    }

    /**
     * Draws the indicator over the list: it grows with the pull and stays full while refreshing.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        float progress = refreshing ? 1f : Math.min(1f, pullDistance / refreshDistance);
        if (progress > 0) {
            float radius = indicatorRadius * progress;
            canvas.drawCircle(getWidth() / 2f, getHeight() - indicatorRadius * 2, radius, indicatorPaint);
        }
    }

    /**
     * Called when a pull is released far enough; the direction tells which edge was pulled.
     */
    public interface OnRefreshListener {
        void onRefresh(SwipyRefreshLayoutDirection direction);
    }
}
