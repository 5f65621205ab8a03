/*
 * Draws a whole texture with the actor's transform, tint and alpha.
 */
package com.elrotro.mgarden.ad.popup;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.scenes.scene2d.Actor;

/**
 * A texture at its own size, placed at the top of the 800-high world (the cloud bands).
 */
public class TextureActor extends Actor {
    private final Texture texture;

    public TextureActor(Texture texture) {
        this.texture = texture;
        setSize(texture.getWidth(), texture.getHeight());
        // Puts the top edge at y = 800; for example, a 120-high texture is placed at y = 680.
        setY(800 - getHeight());
    }

    @Override
    public void draw(Batch batch, float parentAlpha) {
        batch.setColor(getColor().r, getColor().g, getColor().b, getColor().a * parentAlpha);
        batch.draw(texture, getX(), getY(), getOriginX(), getOriginY(), getWidth(), getHeight(), getScaleX(), getScaleY(),
                getRotation(), 0, 0, texture.getWidth(), texture.getHeight(), false, false);
        // Resets the batch colour so actors drawn later are not tinted by this one.
        batch.setColor(1, 1, 1, 1);
    }
}
