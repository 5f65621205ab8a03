/*
 * Lays pages side by side in the Pager's content group, page i at x = i × page width, and lets the
 * Pager scroll over them. setPageCount moves both the starting scroll and the lowest reachable
 * scroll to a page. settle snaps a released drag to the nearest page, and pageChanged passes the
 * shown page on to the listener.
 */
package com.elrotro.mgarden.utils.guide;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.elrotro.mgarden.ui.Pager;

/**
 * The swiping pager of the lesson screens: one page a screen width, made by an adapter when it
 * is set; a drag snaps to the nearest page and the listener hears the page shown. setPageCount
 * hides the pages before the given one.
 */
public class PageContainer extends Pager {
    public interface PageAdapter {
        Actor getView(int position, Group parent);

        int getCount();
    }

    public interface PagedListener {
        void onPageChanged(int position);
    }

    private PagedListener pagedListener;
    private int firstPage;

    public PageContainer() {
        super(new Group());
    }

    public void setAdapter(PageAdapter adapter) {
        // Rebuilds from scratch, so calling it again replaces every page; the content is count
        // pages wide, e.g. 3 pages of width 1000 give 3000.
        content.clearChildren();
        int count = adapter.getCount();
        for (int i = 0; i < count; i++) {
            Actor page = adapter.getView(i, content);
            page.setX(i * getPageWidth());
            content.addActor(page);
        }
        content.setSize(count * getPageWidth(), getPageHeight());
        // Scrolls to the current offset again, now that the content size has changed.
        scrollTo(getScrollX());
    }

    private float getPageWidth() {
        // The width is 0 before layout, so a fixed fallback keeps page positions apart until then.
        return getWidth() > 0 ? getWidth() : 1423;
    }

    private float getPageHeight() {
        return getHeight() > 0 ? getHeight() : 800;
    }

    public void setPagedListener(PagedListener pagedListener) {
        this.pagedListener = pagedListener;
    }

    public Group getContent() {
        return content;
    }

    public void setPageCount(int firstPage) {
        this.firstPage = firstPage;
        setStartX(firstPage * getPageWidth());
    }

    /** Scrolls smoothly to the page. */
    public void setPage(int page) {
        scrollSmoothlyTo(page * getPageWidth());
    }

    @Override
    protected float minScrollX() {
        // Keeps scrolling from reaching any page before firstPage.
        return firstPage * getPageWidth();
    }

    @Override
    protected void settle() {
        // Rounds the offset to a whole page: at width 1000 an offset of 1600 settles on 2000, and
        // 1400 settles on 1000.
        scrollSmoothlyTo(Math.round(getScrollX() / getPageWidth()) * getPageWidth());
    }

    @Override
    protected void pageChanged(int page) {
        super.pageChanged(page);
        if (pagedListener != null) {
            pagedListener.onPageChanged(page);
        }
    }
}
