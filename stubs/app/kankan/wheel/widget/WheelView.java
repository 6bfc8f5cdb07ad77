/*
 * Stand-in for the android-wheel library's kankan.wheel.widget.WheelView (no registry serves that
 * library). A small working wheel picker written from the app's calls only: setViewAdapter,
 * setVisibleItems, setCurrentItem, getCurrentItem, addScrollingListener, and use in layouts.
 */
package kankan.wheel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import java.util.LinkedList;
import java.util.List;

import kankan.wheel.widget.adapters.WheelViewAdapter;

/**
 * A vertical picker that shows visibleItems rows of its adapter with the current item in the
 * middle band. A drag moves the rows, a fling throws them, a tap on another row brings that row
 * to the middle; the wheel always comes to rest on a whole item. Scrolling listeners hear
 * onScrollingStarted when the user starts moving it and onScrollingFinished once it has come to
 * rest. setCurrentItem moves it without telling the listeners.
 */
public class WheelView extends View {

    private static final int DEFAULT_VISIBLE_ITEMS = 5;
    private static final float TEXT_SIZE_SP = 20;
    /** Time of the settle and tap animations, in ms. */
    private static final int SCROLL_DURATION = 400;

    private WheelViewAdapter viewAdapter;
    private int visibleItems = DEFAULT_VISIBLE_ITEMS;
    private int currentItem = 0;
    /**
     * Pixels the rows are moved down from the place where currentItem sits in the middle; always
     * less than one item height either way.
     */
    private int scrollingOffset = 0;
    private float pendingDelta = 0;

    private boolean isScrollingPerformed = false;
    /** True while the last animation, the settle on a whole item or a tap move, runs. */
    private boolean justifying = false;
    private int lastScrollY;

    private final List<OnWheelScrollListener> scrollingListeners = new LinkedList<OnWheelScrollListener>();

    private Paint itemPaint;
    private Paint linePaint;
    private GestureDetector gestureDetector;
    private Scroller scroller;

    public WheelView(Context context) {
        super(context);
        initData(context);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initData(context);
    }

    private void initData(Context context) {
        itemPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        itemPaint.setTextAlign(Paint.Align.CENTER);
        itemPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE_SP,
                context.getResources().getDisplayMetrics()));
        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setColor(0xFF9E9E9E);
        linePaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,
                context.getResources().getDisplayMetrics()));
        scroller = new Scroller(context, new DecelerateInterpolator());
        gestureDetector = new GestureDetector(context, gestureListener);
        gestureDetector.setIsLongpressEnabled(false);
    }

    public void setViewAdapter(WheelViewAdapter viewAdapter) {
        this.viewAdapter = viewAdapter;
        stopScrolling();
        currentItem = clampItem(currentItem);
        requestLayout();
        invalidate();
    }

    public void setVisibleItems(int count) {
        visibleItems = count;
        requestLayout();
        invalidate();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /**
     * Puts item index in the middle at once; an index out of range is brought to the nearest end.
     */
    public void setCurrentItem(int index) {
        stopScrolling();
        currentItem = clampItem(index);
        invalidate();
    }

    public void addScrollingListener(OnWheelScrollListener listener) {
        scrollingListeners.add(listener);
    }

    private int getItemsCount() {
        return viewAdapter == null ? 0 : viewAdapter.getItemsCount();
    }

    private int clampItem(int index) {
        int count = getItemsCount();
        if (count == 0) {
            return index;
        }
        return Math.max(0, Math.min(count - 1, index));
    }

    private int getDefaultItemHeight() {
        return (int) (itemPaint.getTextSize() * 2);
    }

    private int getItemHeight() {
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        if (height > 0 && visibleItems > 0) {
            return Math.max(1, height / visibleItems);
        }
        return getDefaultItemHeight();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float maxTextWidth = 0;
        int count = getItemsCount();
        for (int i = 0; i < count; i++) {
            CharSequence text = viewAdapter.getItemText(i);
            if (text != null) {
                maxTextWidth = Math.max(maxTextWidth, itemPaint.measureText(text.toString()));
            }
        }
        int width = (int) (maxTextWidth + itemPaint.getTextSize() * 2) + getPaddingLeft() + getPaddingRight();
        int height = visibleItems * getDefaultItemHeight() + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(Math.max(width, getSuggestedMinimumWidth()), widthMeasureSpec),
                resolveSize(Math.max(height, getSuggestedMinimumHeight()), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getItemsCount();
        if (count == 0) {
            return;
        }
        int itemHeight = getItemHeight();
        float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float centerX = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;

        // The middle band that marks the chosen item.
        canvas.drawLine(0, centerY - itemHeight / 2f, getWidth(), centerY - itemHeight / 2f, linePaint);
        canvas.drawLine(0, centerY + itemHeight / 2f, getWidth(), centerY + itemHeight / 2f, linePaint);

        int half = visibleItems / 2 + 1;
        for (int i = currentItem - half; i <= currentItem + half; i++) {
            if (i < 0 || i >= count) {
                continue;
            }
            CharSequence text = viewAdapter.getItemText(i);
            if (text == null) {
                continue;
            }
            float itemCenter = centerY + (i - currentItem) * itemHeight + scrollingOffset;
            float distance = Math.abs(itemCenter - centerY) / itemHeight;
            if (distance < 0.5f) {
                itemPaint.setColor(Color.BLACK);
            } else {
                // Rows further from the middle fade out.
                int alpha = (int) Math.max(40, 200 - 40 * distance);
                itemPaint.setColor(Color.argb(alpha, 0x55, 0x55, 0x55));
            }
            float baseline = itemCenter - (itemPaint.ascent() + itemPaint.descent()) / 2;
            canvas.drawText(text.toString(), centerX, baseline, itemPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || getItemsCount() == 0) {
            return true;
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // A touch catches a wheel that is still moving.
            scroller.forceFinished(true);
            removeCallbacks(animationStep);
            justifying = false;
            pendingDelta = 0;
            if (getParent() != null) {
                getParent().requestDisallowInterceptTouchEvent(true);
            }
        }
        gestureDetector.onTouchEvent(event);
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
                && scroller.isFinished()) {
            // No fling or tap move was started: settle where the finger left the wheel.
            justify();
        }
        return true;
    }

    private final GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            startScrolling();
            // distanceY is positive when the finger moves up, which brings later items in.
            pendingDelta -= distanceY;
            int delta = (int) pendingDelta;
            pendingDelta -= delta;
            doScroll(delta);
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            startScrolling();
            lastScrollY = 0;
            justifying = false;
            int maxY = Integer.MAX_VALUE / 2;
            scroller.fling(0, 0, 0, (int) velocityY, 0, 0, -maxY, maxY);
            postOnAnimation(animationStep);
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            int itemHeight = getItemHeight();
            float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
            int items = Math.round((e.getY() - centerY - scrollingOffset) / itemHeight);
            if (items != 0) {
                startScrolling();
                startAnimation(-items * itemHeight - scrollingOffset);
            }
            return true;
        }
    };

    private final Runnable animationStep = new Runnable() {
        @Override
        public void run() {
            scroller.computeScrollOffset();
            int y = scroller.getCurrY();
            int delta = y - lastScrollY;
            lastScrollY = y;
            if (delta != 0 && doScroll(delta)) {
                // The wheel has hit its first or last item.
                scroller.forceFinished(true);
            }
            if (!scroller.isFinished()) {
                postOnAnimation(this);
            } else if (!justifying) {
                justify();
            } else {
                finishScrolling();
            }
        }
    };

    private void startAnimation(int distance) {
        lastScrollY = 0;
        justifying = true;
        scroller.startScroll(0, 0, 0, distance, SCROLL_DURATION);
        postOnAnimation(animationStep);
    }

    /**
     * Moves the rows by delta pixels (down when positive), changing the current item as whole
     * items pass the middle and stopping at the first and last item.
     *
     * @return true when the move was cut short at an end
     */
    private boolean doScroll(int delta) {
        int count = getItemsCount();
        if (count == 0) {
            return false;
        }
        int itemHeight = getItemHeight();
        int offset = scrollingOffset + delta;
        int pos = currentItem - offset / itemHeight;
        boolean clamped = false;
        if (pos < 0) {
            pos = 0;
            clamped = true;
        } else if (pos > count - 1) {
            pos = count - 1;
            clamped = true;
        }
        offset -= (currentItem - pos) * itemHeight;
        if ((pos == 0 && offset > 0) || (pos == count - 1 && offset < 0)) {
            offset = 0;
            clamped = true;
        }
        currentItem = pos;
        scrollingOffset = offset;
        invalidate();
        return clamped;
    }

    /**
     * Brings the wheel to rest on the nearest whole item.
     */
    private void justify() {
        int itemHeight = getItemHeight();
        int count = getItemsCount();
        int offset = scrollingOffset;
        int distance;
        if (offset > itemHeight / 2 && currentItem > 0) {
            distance = itemHeight - offset;
        } else if (offset < -itemHeight / 2 && currentItem < count - 1) {
            distance = -itemHeight - offset;
        } else {
            distance = -offset;
        }
        if (distance == 0) {
            finishScrolling();
        } else {
            startAnimation(distance);
        }
    }

    private void startScrolling() {
        if (!isScrollingPerformed) {
            isScrollingPerformed = true;
            for (OnWheelScrollListener listener : scrollingListeners) {
                listener.onScrollingStarted(this);
            }
        }
    }

    private void finishScrolling() {
        justifying = false;
        invalidate();
        if (isScrollingPerformed) {
            isScrollingPerformed = false;
            for (OnWheelScrollListener listener : scrollingListeners) {
                listener.onScrollingFinished(this);
            }
        }
    }

    private void stopScrolling() {
        scroller.forceFinished(true);
        removeCallbacks(animationStep);
        justifying = false;
        isScrollingPerformed = false;
        scrollingOffset = 0;
        pendingDelta = 0;
    }
}
