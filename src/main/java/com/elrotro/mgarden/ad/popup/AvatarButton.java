/*
 * Loads the head atlas and shows the region named by the saved avatar uri, falling back to
 * select_head01 when none is saved.
 */
package com.elrotro.mgarden.ad.popup;

import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.elrotro.mgarden.utils.classdata.Prefs;
import com.elrotro.mgarden.utils.guide.AssetLoader;
import com.elrotro.mgarden.utils.guide.AtlasButton;

import java.net.URI;

/**
 * The home screen's avatar. It shows the head the user chose in AvatarSelectDialog (the user
 * preference "avatar", an assets:// uri naming a region of select_head.atlas).
 */
public class AvatarButton extends AtlasButton {
    private static final String ATLAS = "main/imgs/select_head.atlas";

    public AvatarButton() {
        super((TextureAtlas) AssetLoader.getInstance().load(ATLAS), "select_head01");
        // With no saved avatar, the default uri yields scheme "assets" and authority
        // "select_head01", the same region the button started with.
        openUri(URI.create(Prefs.getUserPrefs().getString("avatar", "assets://select_head01")));
    }

    /** Shows the head an assets:// uri names; other uris leave the current one. */
    public void openUri(URI uri) {
        TextureAtlas atlas = AssetLoader.getInstance().load(ATLAS);
        if ("assets".equals(uri.getScheme()) && atlas.findRegion(uri.getAuthority()) != null) {
            setDrawable(new TextureRegionDrawable(atlas.findRegion(uri.getAuthority())));
        }
    }
}
