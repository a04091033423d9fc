// Stand-in for the Android support library's ViewPager (not served by any registry here):
// a ViewGroup that lays its adapter's pages side by side and scrolls to show one at a time;
// pages change by setCurrentItem (jump or animated) or by a horizontal swipe.
package android.support.v4.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Unlike the library's ViewPager, this one does not save or restore its current page with the
 * view's instance state, has no page margin or decor views, and is not told of adapter data
 * changes.
 */
public class ViewPager extends ViewGroup {
    private static final int SCROLL_STATE_IDLE = 0;
    private static final int SCROLL_STATE_DRAGGING = 1;
    private static final int SCROLL_STATE_SETTLING = 2;

    public interface OnPageChangeListener {
        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

        void onPageSelected(int position);

        void onPageScrollStateChanged(int state);
    }

    private static final class Page {
        final int position;
        final Object object;

        Page(int position, Object object) {
            this.position = position;
            this.object = object;
        }
    }

    private final List<Page> mPages = new ArrayList<>();
    private final List<OnPageChangeListener> mListeners = new ArrayList<>();
    private PagerAdapter mAdapter;
    private int mCurItem;
    private int mOffscreenPageLimit = 1;
    private int mScrollState = SCROLL_STATE_IDLE;
    private ValueAnimator mAnimator;

    private final int mTouchSlop;
    private final int mFlingDistance;
    private final int mMinFlingVelocity;
    private float mDownX;
    private float mDownY;
    private long mDownTime;
    private float mDragStartX;
    private int mDragStartScrollX;
    private boolean mDragging;
    private boolean mIgnoreGesture;

    public ViewPager(Context context) {
        this(context, null);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        mTouchSlop = ViewConfiguration.get(context).getScaledPagingTouchSlop();
        mFlingDistance = (int) (25 * density);
        mMinFlingVelocity = (int) (400 * density);
    }

    public void setAdapter(PagerAdapter adapter) {
        mAdapter = adapter;
        // The library first destroys the previous adapter's pages and resets the current item to
        // 0; here the old pages stay in the page list and the current item is kept.
        populate();
        requestLayout();
    }

    public int getCurrentItem() {
        return mCurItem;
    }

    /** Goes to the page, animating the move once the pager has been laid out. */
    public void setCurrentItem(int item) {
        setCurrentItemInternal(item, true, false);
    }

    public void setCurrentItem(int item, boolean smoothScroll) {
        setCurrentItemInternal(item, smoothScroll, false);
    }

    /** How many pages on each side of the current one are kept instantiated (at least 1). */
    public void setOffscreenPageLimit(int limit) {
        if (limit < 1) {
            limit = 1;
        }
        if (limit != mOffscreenPageLimit) {
            mOffscreenPageLimit = limit;
            populate();
        }
    }

    public void addOnPageChangeListener(OnPageChangeListener listener) {
        mListeners.add(listener);
    }

    // ---- paging ----

    private void setCurrentItemInternal(int item, boolean smooth, boolean always) {
        if (mAdapter == null || mAdapter.getCount() <= 0) {
            return;
        }
        item = Math.max(0, Math.min(item, mAdapter.getCount() - 1));
        boolean changed = item != mCurItem;
        if (!changed && !always && !mPages.isEmpty()) {
            return;
        }
        int from = mCurItem;
        mCurItem = item;
        int width = getWidth();
        if (smooth && width > 0) {
            // keep the pages passed on the way instantiated until the move ends
            ensurePages(Math.min(from, item) - mOffscreenPageLimit, Math.max(from, item) + mOffscreenPageLimit);
            if (changed) {
                dispatchSelected(item);
            }
            smoothScrollTo(item * width);
        } else {
            stopAnimation();
            if (changed) {
                dispatchSelected(item);
            }
            completeScroll();
        }
    }

    private void smoothScrollTo(int destX) {
        stopAnimation();
        int startX = getScrollX();
        if (startX == destX) {
            completeScroll();
            return;
        }
        setScrollState(SCROLL_STATE_SETTLING);
        float pages = Math.abs(destX - startX) / (float) getWidth();
        ValueAnimator animator = ValueAnimator.ofInt(startX, destX);
        // Settling takes 200 ms plus 100 ms per page crossed, capped at 600 ms, with a
        // DecelerateInterpolator, so crossing 3 pages takes 500 ms; the library times a settle
        // from the release speed, or 100 ms plus 100 ms per page when there is none, and eases it
        // with its own curve.
        animator.setDuration(Math.min(600, (long) (200 + 100 * pages)));
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(a -> {
            if (a == mAnimator) {
                int x = (Integer) a.getAnimatedValue();
                scrollTo(x, 0);
                dispatchScrolled(x);
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator a) {
                if (a == mAnimator) {
                    mAnimator = null;
                    completeScroll();
                }
            }
        });
        mAnimator = animator;
        animator.start();
    }

    private void stopAnimation() {
        if (mAnimator != null) {
            ValueAnimator a = mAnimator;
            mAnimator = null;
            a.cancel();
        }
    }

    /** Settles on the current page: exact scroll position, final onPageScrolled, idle state. */
    private void completeScroll() {
        populate();
        int x = mCurItem * getWidth();
        scrollTo(x, 0);
        dispatchScrolled(x);
        setScrollState(SCROLL_STATE_IDLE);
    }

    private void populate() {
        ensurePages(mCurItem - mOffscreenPageLimit, mCurItem + mOffscreenPageLimit);
    }

    /** Keeps exactly the pages lo..hi (clipped to the adapter) instantiated. */
    private void ensurePages(int lo, int hi) {
        // The library brackets these changes with the adapter's startUpdate and finishUpdate and
        // calls setPrimaryItem for the current page; here only instantiateItem and destroyItem are
        // called.
        if (mAdapter == null) {
            return;
        }
        lo = Math.max(0, lo);
        hi = Math.min(mAdapter.getCount() - 1, hi);
        boolean changed = false;
        for (Iterator<Page> it = mPages.iterator(); it.hasNext(); ) {
            Page p = it.next();
            if (p.position < lo || p.position > hi) {
                it.remove();
                mAdapter.destroyItem(this, p.position, p.object);
                changed = true;
            }
        }
        for (int i = lo; i <= hi; i++) {
            if (pageAt(i) == null) {
                mPages.add(new Page(i, mAdapter.instantiateItem(this, i)));
                changed = true;
            }
        }
        if (changed) {
            requestLayout();
        }
    }

    private Page pageAt(int position) {
        for (Page p : mPages) {
            if (p.position == position) {
                return p;
            }
        }
        return null;
    }

    private Page pageForChild(View child) {
        for (Page p : mPages) {
            if (mAdapter.isViewFromObject(child, p.object)) {
                return p;
            }
        }
        return null;
    }

    private void setScrollState(int state) {
        if (state != mScrollState) {
            mScrollState = state;
            for (OnPageChangeListener l : new ArrayList<>(mListeners)) {
                l.onPageScrollStateChanged(state);
            }
        }
    }

    private void dispatchSelected(int position) {
        for (OnPageChangeListener l : new ArrayList<>(mListeners)) {
            l.onPageSelected(position);
        }
    }

    /** Reports the leftmost visible page and how far (0..1) the next one has come in. */
    private void dispatchScrolled(int x) {
        int width = getWidth();
        if (width <= 0) {
            return;
        }
        x = Math.max(0, x);
        int position = x / width;
        int offsetPixels = x - position * width;
        float offset = offsetPixels / (float) width;
        for (OnPageChangeListener l : new ArrayList<>(mListeners)) {
            l.onPageScrolled(position, offset, offsetPixels);
        }
    }

    // ---- measuring and layout: every page fills the pager, page i sits at i * width ----

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
        int w = Math.max(0, getMeasuredWidth() - getPaddingLeft() - getPaddingRight());
        int h = Math.max(0, getMeasuredHeight() - getPaddingTop() - getPaddingBottom());
        int ws = MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY);
        int hs = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                child.measure(ws, hs);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            Page p = child.getVisibility() == GONE ? null : pageForChild(child);
            if (p != null) {
                int left = p.position * width + getPaddingLeft();
                child.layout(left, getPaddingTop(),
                        left + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
            }
        }
        if (!mDragging && mAnimator == null) {
            scrollTo(mCurItem * width, 0);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (mAnimator != null) {
            stopAnimation();
            completeScroll();
        }
        super.onDetachedFromWindow();
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        if (mAdapter == null || getWidth() == 0) {
            return false;
        }
        int x = getScrollX();
        return direction < 0 ? x > 0 : x < (mAdapter.getCount() - 1) * getWidth();
    }

    // ---- swiping ----

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (mAdapter == null || getWidth() == 0) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                down(ev);
                return mDragging;
            case MotionEvent.ACTION_MOVE:
                if (!mDragging && !mIgnoreGesture) {
                    float dx = ev.getX() - mDownX;
                    if (Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(ev.getY() - mDownY)
                            && canScroll(this, false, (int) dx, (int) ev.getX(), (int) ev.getY())) {
                        mIgnoreGesture = true;   // a scrollable child takes this swipe
                    } else {
                        maybeStartDrag(ev);
                    }
                }
                return mDragging;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    endDrag(ev, ev.getActionMasked() == MotionEvent.ACTION_CANCEL);
                }
                return false;
            default:
                return mDragging;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mAdapter == null || mAdapter.getCount() == 0 || getWidth() == 0) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (!mDragging) {
                    down(ev);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!mDragging) {
                    maybeStartDrag(ev);
                }
                if (mDragging) {
                    performDrag(ev.getX());
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    endDrag(ev, ev.getActionMasked() == MotionEvent.ACTION_CANCEL);
                }
                return true;
            default:
                return true;
        }
    }

    private void down(MotionEvent ev) {
        mDownX = ev.getX();
        mDownY = ev.getY();
        mDownTime = ev.getEventTime();
        mIgnoreGesture = false;
        mDragging = false;
        if (mAnimator != null) {
            stopAnimation();   // catch the page while it settles
            startDrag(ev.getX());
        }
    }

    private void maybeStartDrag(MotionEvent ev) {
        float dx = Math.abs(ev.getX() - mDownX);
        if (dx > mTouchSlop && dx > Math.abs(ev.getY() - mDownY)) {
            startDrag(ev.getX());
        }
    }

    private void startDrag(float x) {
        mDragging = true;
        mDragStartX = x;
        mDragStartScrollX = getScrollX();
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        setScrollState(SCROLL_STATE_DRAGGING);
    }

    private void performDrag(float x) {
        int width = getWidth();
        int max = (mAdapter.getCount() - 1) * width;
        int scrollX = mDragStartScrollX + (int) (mDragStartX - x);
        scrollX = Math.max(0, Math.min(max, scrollX));
        int visible = scrollX / width;
        ensurePages(Math.min(mCurItem, visible) - mOffscreenPageLimit,
                Math.max(mCurItem, visible + 1) + mOffscreenPageLimit);
        scrollTo(scrollX, 0);
        dispatchScrolled(scrollX);
    }

    /** On release, settles on the page most shown, or the next one in a quick flick's direction. */
    private void endDrag(MotionEvent ev, boolean cancelled) {
        mDragging = false;
        int target = mCurItem;
        if (!cancelled) {
            int width = getWidth();
            int page = getScrollX() / width;
            float offset = (getScrollX() - page * width) / (float) width;
            float dx = ev.getX() - mDownX;
            // This is the average speed from the down event to release, in pixels per second, so
            // 300 px in 150 ms gives 2000; the library reads a VelocityTracker instead.
            float velocity = dx * 1000f / Math.max(1, ev.getEventTime() - mDownTime);
            if (Math.abs(dx) > mFlingDistance && Math.abs(velocity) > mMinFlingVelocity) {
                target = velocity > 0 ? page : page + 1;
            } else {
                // Here the next page wins once half of it shows; the library adds 0.4 or 0.6 to
                // the offset, depending on drag direction, and truncates. So an offset of 0.55
                // while dragging forward settles on page + 1 here but stays on page there.
                target = offset >= 0.5f ? page + 1 : page;
            }
        }
        setCurrentItemInternal(target, true, true);
    }

    /** Whether a child of v under (x, y) (or v itself, if checkV) can scroll horizontally by dx. */
    private boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        if (v instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) v;
            int sx = x + v.getScrollX();
            int sy = y + v.getScrollY();
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View c = group.getChildAt(i);
                if (c.getVisibility() == VISIBLE
                        && sx >= c.getLeft() && sx < c.getRight() && sy >= c.getTop() && sy < c.getBottom()
                        && canScroll(c, true, dx, sx - c.getLeft(), sy - c.getTop())) {
                    return true;
                }
            }
        }
        return checkV && v.canScrollHorizontally(-dx);
    }
}
