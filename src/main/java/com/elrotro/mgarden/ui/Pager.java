/*
 * All state hangs on one offset, scrollX: scrollTo clamps it between minScrollX and maxScrollX,
 * places content at padLeft - scrollX, and recomputes the page. Drags cancel any running animation
 * and call scrollTo directly. Flings and setEndX go through scrollSmoothlyTo, a 0.3 s action that
 * calls scrollTo on each frame. setLayout, setContentWidth and size changes all re-run scrollTo,
 * so the offset is clamped again. Subclasses may override the bounds and settle, which runs on
 * every touch release.
 */
package com.elrotro.mgarden.ui;

import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.utils.ActorGestureListener;
import com.badlogic.gdx.scenes.scene2d.actions.TemporalAction;

/**
 * A horizontal scroller over a wide content group: dragging and flinging move it between the
 * start (0) and the end of the content. The page is the screen width the view shows most of;
 * onPageChanged runs when it changes.
 */
public class Pager extends Group {
    protected final Group content;
    /**
     * flingDistance starts at 200 units until setLayout changes it.
     */
    private float scrollX, contentWidth, padLeft, bottom, flingDistance = 200;
    /**
     * Starts at -1 so the first scrollTo always counts as a change and fires pageChanged.
     */
    private int page = -1;
    private Runnable onPageChanged;

    public Pager(Group content) {
        this.content = content;
        addActor(content);
        addListener(new ActorGestureListener() {
            @Override
            public void pan(InputEvent event, float x, float y, float deltaX, float deltaY) {
                // A drag stops any smooth scroll in progress so the two do not fight over scrollX.
                content.clearActions();
                // Dragging right gives a positive deltaX, which lowers scrollX and shows content
                // further left.
                scrollTo(scrollX - deltaX);
            }

            @Override
            public void fling(InputEvent event, float velocityX, float velocityY, int button) {
                // Only the fling's direction is used: with scrollX 500 and flingDistance 200, a
                // leftward fling (negative velocity) aims at 700, then clamped.
                scrollSmoothlyTo(scrollX - Math.signum(velocityX) * flingDistance);
            }

            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                settle();
            }
        });
    }

    /** The left inset of the content, its height above the bottom, and how far a fling moves. */
    public void setLayout(float padLeft, float bottom, float flingDistance) {
        this.padLeft = padLeft;
        this.bottom = bottom;
        this.flingDistance = flingDistance;
        // Re-applies the current offset with the new insets and bounds.
        scrollTo(scrollX);
    }

    public void setZoom(float zoom) {
        content.setScale(zoom);
    }

    /** The width that can be scrolled through; 0 or less means the content's own width. */
    public void setContentWidth(float contentWidth) {
        this.contentWidth = contentWidth;
        scrollTo(scrollX);
    }

    /** Shows the content from x at once. */
    public void setStartX(float x) {
        content.clearActions();
        scrollTo(x);
    }

    /** Scrolls smoothly to show the content from x. */
    public void setEndX(float x) {
        scrollSmoothlyTo(x);
    }

    public float getScrollX() {
        return scrollX;
    }

    public void setOnPageChanged(Runnable onPageChanged) {
        this.onPageChanged = onPageChanged;
    }

    protected float minScrollX() {
        return 0;
    }

    protected float maxScrollX() {
        // With no width set, the scaled content width is used: 2000 at scale 0.5 is 1000, and a
        // 760-wide view gives a maximum of 240.
        float width = contentWidth > 0 ? contentWidth : content.getWidth() * content.getScaleX();
        // Content narrower than the view gives a maximum equal to the minimum, 0, so it cannot
        // scroll.
        return Math.max(minScrollX(), width - getWidth());
    }

    /** Called when the view has come to rest after a drag; the plain pager stays where it is. */
    protected void settle() {
    }

    protected void scrollSmoothlyTo(final float x) {
        // The target is clamped once and the start is captured, so the animation moves between
        // fixed ends.
        final float from = scrollX, to = MathUtils.clamp(x, minScrollX(), maxScrollX());
        content.clearActions();
        // pow2Out moves fast at first and eases into the target.
        content.addAction(new TemporalAction(0.3f, Interpolation.pow2Out) {
            @Override
            protected void update(float percent) {
                // scrollTo clamps again on each frame, so bounds that shrink mid-animation still
                // hold.
                scrollTo(from + (to - from) * percent);
            }
        });
    }

    protected void scrollTo(float x) {
        scrollX = MathUtils.clamp(x, minScrollX(), maxScrollX());
        content.setPosition(padLeft - scrollX, bottom);
        // Rounds to the nearest view width: at width 760, scrollX 400 gives 0.53, so page 1, while
        // 379 gives page 0; with no width yet the page is 0.
        int current = getWidth() > 0 ? Math.round(scrollX / getWidth()) : 0;
        if (current != page) {
            page = current;
            // Fires only when the page number actually changes, not on every scroll step.
            pageChanged(current);
        }
    }

    /**
     * Subclasses can override this; the default ignores the number and runs the Runnable if one is
     * set.
     */
    protected void pageChanged(int page) {
        if (onPageChanged != null) {
            onPageChanged.run();
        }
    }

    public int getPage() {
        return page;
    }

    @Override
    protected void sizeChanged() {
        super.sizeChanged();
        // A new width changes maxScrollX and the page size, so the offset and page are recomputed.
        scrollTo(scrollX);
    }
}
