/*
 * Wraps the list fragment's own view in a SwipeRefreshLayout subclass, so the list supports
 * pull-to-refresh and the pull starts only when the list is at its top. onCreateView builds the
 * wrapper, and the public methods pass their calls to it, so they need onCreateView to have run;
 * before that refreshLayout is null.
 */
package com.allara.teamwork.ui;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

public class SwipeRefreshListFragment extends ListFragment {

    private SwipeRefreshLayout refreshLayout;

    public SwipeRefreshListFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The standard ListFragment view is nested inside the refresh layout, which becomes the
        // fragment's root; container supplies the context, so it must be non-null.
        View rv = super.onCreateView(inflater, container, savedInstanceState);
        refreshLayout = new RefreshLayout(container.getContext());
        refreshLayout.addView(rv, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        refreshLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return refreshLayout;
    }

    public void setOnRefreshListener(SwipeRefreshLayout.OnRefreshListener listener) {
        refreshLayout.setOnRefreshListener(listener);
    }

    public boolean isRefreshing() {
        return refreshLayout.isRefreshing();
    }

    public void setRefreshing(boolean refreshing) {
        refreshLayout.setRefreshing(refreshing);
    }

    public void setColorScheme(int colorRes1, int colorRes2, int colorRes3, int colorRes4) {
        refreshLayout.setColorScheme(colorRes1, colorRes2, colorRes3, colorRes4);
    }

    public SwipeRefreshLayout getRefreshLayout() {
        return refreshLayout;
    }

    /**
     * From API 14, asks the list whether it can scroll toward the top (-1 is up). Earlier, it can
     * when the first visible item is past position 0, or when the first child's top sits above the
     * top padding; e.g. position 0 with a top of -12 and padding 0 counts as scrollable. An empty
     * list never does.
     */
    private static boolean canListScrollUp(ListView listView) {
        boolean scrollUp = false;
        if (Build.VERSION.SDK_INT >= 14) {
            scrollUp = ViewCompat.canScrollVertically(listView, -1);
        } else if (listView.getChildCount() > 0 && (listView.getFirstVisiblePosition() > 0 || listView.getChildAt(0).getTop() < listView.getPaddingTop())) {
            scrollUp = true;
        }
        return scrollUp;
    }

    private class RefreshLayout extends SwipeRefreshLayout {

        public RefreshLayout(Context context) {
            super(context);
        }

        /**
         * The refresh gesture may start only when this returns false; a list that is not VISIBLE
         * always allows the pull.
         */
        @Override
        public boolean canChildScrollUp() {
            boolean canChildScrollUp;
            final ListView listView = SwipeRefreshListFragment.this.getListView();
            if (listView.getVisibility() == View.VISIBLE) {
                canChildScrollUp = canListScrollUp(listView);
            } else {
                canChildScrollUp = false;
            }
            return canChildScrollUp;
        }
    }
}
