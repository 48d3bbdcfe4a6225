/*
 * Adds load-more at the bottom of the first ListView child to a SwipeRefreshLayout. On first
 * layout it finds that list and becomes its scroll listener. Touch events record where a drag
 * began and where the finger is now. On finger lift and on each scroll callback, a load starts
 * when the last adapter item is visible, no load is running and the finger moved up by at least
 * the touch slop. The caller must call setLoading(false) to remove the footer and reset the drag,
 * or no further load can start.
 */
package com.welrirel.smartcontrol;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public class RefreshLayout extends SwipeRefreshLayout implements AbsListView.OnScrollListener {

    private ListView listView;
    /**
     * Raw screen Y of the last ACTION_DOWN; moveY holds the latest ACTION_MOVE position. Both are
     * reset to 0 when loading ends.
     */
    private int startY;
    private int moveY;
    private boolean loading = false;
    private View footerView;
    private int touchSlop;
    private OnLoadListener loadListener;

    public RefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        footerView = LayoutInflater.from(context).inflate(R.layout.footer, null, false);
    }

    private boolean isAtListBottom() {
        // Needs an attached list with an adapter, and compares against the adapter's last
        // position.
        return listView != null && listView.getAdapter() != null && listView.getLastVisiblePosition() == (listView.getAdapter().getCount() - 1);
    }

    private boolean isPullEnough() {
        // Counts upward drags only: startY 900 and moveY 860 give 40 px, which passes when the
        // scaled touch slop is at most 40.
        return startY - moveY >= touchSlop;
    }

    private void triggerLoad() {
        if (loadListener != null) {
            // Set before onLoad, so shouldLoadMore stays false for later scroll callbacks until
            // setLoading(false).
            setLoading(true);
            loadListener.onLoad();
        }
    }

    /**
     * The first ListView child is used: child 0 is the refresh circle that SwipeRefreshLayout adds
     * itself. This replaces any scroll listener set on the list elsewhere.
     */
    private void getListView() {
        int childs = getChildCount();
        for (int i = 0; i < childs && listView == null; i++) {
            View childView = getChildAt(i);
            if (childView instanceof ListView) {
                listView = (ListView) childView;
                listView.setOnScrollListener(this);
            }
        }
    }

    private boolean shouldLoadMore() {
        return isAtListBottom() && !loading && isPullEnough();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // 按下的时候记录起始的坐标
                startY = (int) ev.getRawY();
                moveY = startY;
                break;
            case MotionEvent.ACTION_MOVE:
                // 在手指放开之前，记录手指当前滑动的位置
                moveY = (int) ev.getRawY();
                break;
            case MotionEvent.ACTION_UP:
                if (shouldLoadMore()) {
                    triggerLoad();
                }
                break;
        }
        // Events are always passed on, so the pull-to-refresh gesture and child touches keep
        // working.
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (listView == null) {
            getListView();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Uses the stored drag coordinates, so a load from scrolling still needs an upward drag of
        // at least the touch slop.
        if (shouldLoadMore()) {
            triggerLoad();
        }
    }

    public void setLoading(boolean loading) {
        try {
            if (footerView != null) {
                this.loading = loading;
                if (loading) {
                    listView.addFooterView(footerView);
                } else {
                    listView.removeFooterView(footerView);
                    // Zeroing both makes isPullEnough false for a positive slop until a new
                    // ACTION_DOWN records a fresh drag.
                    startY = 0;
                    moveY = 0;
                }
            }
        } catch (Exception e) {
        }
    }

    public void setOnLoadListener(OnLoadListener loadListener) {
        this.loadListener = loadListener;
    }

    public interface OnLoadListener {
        public void onLoad();
    }

}
