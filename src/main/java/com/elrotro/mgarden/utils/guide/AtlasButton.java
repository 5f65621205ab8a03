/*
 * An Image that tints itself while touched. It can be built from a region, from a texture path
 * loaded through AssetLoader, or from a named atlas region. The touch feedback comes from one
 * listener set in the main constructor, which the other two call.
 */
package com.elrotro.mgarden.utils.guide;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.ui.Image;

/**
 * An image that darkens while it is pressed; its clicks are the listeners' business.
 */
public class AtlasButton extends Image {
    public AtlasButton(TextureRegion region) {
        super(region);
        addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                // Only the red channel drops to 0.8. Returning true claims the touch, so touchUp
                // reaches this listener.
                getColor().r = 0.8f;
                return true;
            }

            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                getColor().r = 1f;
            }
        });
    }

    public AtlasButton(String texturePath) {
        // Loads the texture synchronously and wraps the whole of it in a region.
        this(new TextureRegion((Texture) AssetLoader.getInstance().load(texturePath)));
    }

    public AtlasButton(TextureAtlas atlas, String regionName) {
        this(atlas.findRegion(regionName));
    }
}
