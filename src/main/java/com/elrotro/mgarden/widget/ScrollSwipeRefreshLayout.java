/*
 * Replaces SwipeRefreshLayout's child-scroll test with the scroll offset of a view that is set
 * later. A view that scrolls its own content can then decide when the refresh pull may begin.
 */
package com.elrotro.mgarden.widget;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.View;

/**
 * Pull to refresh over a view that scrolls itself (the web page): the pull starts only when that
 * view is scrolled to its top.
 */
public class ScrollSwipeRefreshLayout extends SwipeRefreshLayout {
    private View viewGroup;

    public ScrollSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setViewGroup(View viewGroup) {
        this.viewGroup = viewGroup;
    }

    @Override
    public boolean canChildScrollUp() {
        // Any positive scrollY means the view is below its top and keeps the drag for itself. With
        // no view set, the support library's own check on its direct child applies.
        return viewGroup != null ? viewGroup.getScrollY() > 0 : super.canChildScrollUp();
    }
}
