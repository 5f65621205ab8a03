/*
 * Draws a background region with a tinted foreground region centred over it, cut off on the right
 * according to progress.
 */
package com.elrotro.mgarden.pinyin.lesson;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;

public class ProgressCoverActor extends Actor {
    float progress;
    TextureRegion background;
    TextureRegion foreground;
    float offsetX;
    float offsetY;
    static Color tint = new Color(0xf19b13ff);

    /**
     * Read on every draw; 0 shows no foreground and 1 shows its full width.
     */
    public void setProgress(float progress) {
        this.progress = progress;
    }

    public ProgressCoverActor(TextureRegion background, TextureRegion foreground) {
        this.background = background;
        this.foreground = foreground;
        // Region sizes are ints, so the centring offset is truncated: a 101-pixel difference gives
        // 50.
        offsetX = (background.getRegionWidth() - foreground.getRegionWidth()) / 2;
        offsetY = (background.getRegionHeight() - foreground.getRegionHeight()) / 2;
        setSize(background.getRegionWidth(), background.getRegionHeight());
    }

    @Override
    public void draw(Batch batch, float parentAlpha) {
        super.draw(batch, parentAlpha);

        batch.draw(background, getX(), getY());
        batch.setColor(tint);
        Texture texture = foreground.getTexture();
        // The source rectangle starts at the foreground region's corner. Progress 0.5 on a
        // 200-wide foreground draws 100 pixels, truncated.
        batch.draw(texture, getX() + offsetX, getY() + offsetY, foreground.getRegionX(), foreground.getRegionY(), (int) (foreground.getRegionWidth() * progress), foreground.getRegionHeight());
        // The batch colour is reset to white so later draws are not tinted.
        batch.setColor(Color.WHITE);
    }
}
