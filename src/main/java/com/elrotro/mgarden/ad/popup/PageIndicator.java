/*
 * Highlights one child marker by colour; the markers are whatever children have been added.
 */
package com.elrotro.mgarden.ad.popup;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.utils.Disposable;

/**
 * One marker child per home page; the marker of the page shown is drawn at full strength, the
 * others dimmed.
 */
public class PageIndicator extends Group implements Disposable {
    public void setPage(int page) {
        for (int i = 0; i < getChildren().size; i++) {
            // A page outside 0 to size − 1 leaves every marker grey.
            getChildren().get(i).setColor(i == page ? Color.WHITE : Color.GRAY);
        }
    }

    @Override
    public void dispose() {
        // Only removes the children.
        clear();
    }
}
