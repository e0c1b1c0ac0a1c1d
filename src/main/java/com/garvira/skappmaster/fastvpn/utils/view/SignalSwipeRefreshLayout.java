/*
 * A SwipeRefreshLayout that decides whether a pull may start a refresh by asking one chosen
 * scrollable child instead of the default target. The child's id comes from a layout attribute
 * read in the constructor. It is looked up again in onFinishInflate, or it can be set directly
 * with setScrollableChildView. canChildScrollUp then asks that child, with a position-based check
 * for a ListView on API levels below KitKat.
 */
package com.garvira.skappmaster.fastvpn.utils.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.garvira.skappmaster.fastvpn.R;

import app.ProgressStyleables;

public class SignalSwipeRefreshLayout extends SwipeRefreshLayout {
    public int scrollableChildId;
    public View scrollableChildView;

    public SignalSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (attrs == null) {
            return;
        }
        TypedArray style = context.obtainStyledAttributes(attrs, ProgressStyleables.SignalSwipeLayoutAttrs);
        // A result of 0 means the attribute was absent; onFinishInflate skips its lookup in that
        // case.
        scrollableChildId = style.getResourceId(R.styleable.SignalSwipeRefreshLayout_scrollableChild, 0);
        scrollableChildView = findViewById(scrollableChildId);
        style.recycle();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The children exist only now, so the constructor's lookup found nothing.
        if (scrollableChildView == null && scrollableChildId != 0) {
            scrollableChildView = findViewById(scrollableChildId);
        }
    }

    @Override
    public boolean canChildScrollUp() {
        // With no chosen child, the default target decides.
        if (scrollableChildView == null) {
            return super.canChildScrollUp();
        }
        if (scrollableChildView instanceof ListView) {
            return canListViewScrollUp((ListView) scrollableChildView);
        } else {
            // A direction of -1 asks about scrolling up; true means the content is below its top,
            // so the pull scrolls instead of refreshing.
            return scrollableChildView.canScrollVertically(-1);
        }
    }

    public void setScrollableChildView(View scrollableChildView) {
        this.scrollableChildView = scrollableChildView;
    }

    private boolean canListViewScrollUp(ListView listView) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return listView.canScrollList(-1);
        } else {
            // An empty list counts as being at the top.
            if (listView.getChildCount() == 0) {
                return false;
            }
            int firstItemPosition = listView.getFirstVisiblePosition();
            int firstVisibleItemTop = listView.getChildAt(0).getTop();
            int listViewPaddingTop = listView.getListPaddingTop();
            // Example: the first visible position is 0, the child top is 4 and the padding is 8,
            // so the list is partly scrolled and this returns true.
            return firstItemPosition > 0 || firstVisibleItemTop < listViewPaddingTop;
        }
    }
}
