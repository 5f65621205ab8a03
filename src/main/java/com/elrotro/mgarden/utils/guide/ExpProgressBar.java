/*
 * Draws a horizontal bar from two textures: the empty one at full size, then the full one cropped
 * from its left edge to the progress share. The actor's size comes from the empty texture, and
 * setProgress clamps values into 0 to 1.
 */
package com.elrotro.mgarden.utils.guide;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.scenes.scene2d.Actor;

/**
 * A bar drawn as its empty texture, covered from the left by the full one as far as the
 * progress (0 to 1) goes.
 */
public class ExpProgressBar extends Actor {
    private final Texture empty;
    private final Texture full;
    private float progress;

    public ExpProgressBar(Texture empty, Texture full) {
        this.empty = empty;
        this.full = full;
        setSize(empty.getWidth(), empty.getHeight());
    }

    public void setProgress(float progress) {
        this.progress = Math.max(0, Math.min(1, progress));
    }

    @Override
    public void draw(Batch batch, float parentAlpha) {
        // Applies the actor's tint and the parent's alpha. The batch colour is set back to white
        // afterwards so later draws are not tinted.
        batch.setColor(getColor().r, getColor().g, getColor().b, getColor().a * parentAlpha);
        batch.draw(empty, getX(), getY(), getWidth(), getHeight());
        // The source is cropped, not squashed: at 0.25 with a 200-pixel full texture, source
        // pixels 0 to 50 fill a quarter of the width.
        int shown = (int) (full.getWidth() * progress);
        batch.draw(full, getX(), getY(), getWidth() * progress, getHeight(), 0, 0, shown, full.getHeight(), false, false);
        batch.setColor(1, 1, 1, 1);
    }
}
