/*
 * Builds a full-stage group of a stretched shade and a centred image, and adds itself to the stage
 * at once. On a tap it removes itself, frees the shade texture, then runs the callback.
 */
package com.elrotro.mgarden.ad.popup;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.NinePatch;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Disposable;
import com.elrotro.mgarden.utils.guide.BaseStage;
import com.elrotro.mgarden.utils.guide.DisposableImage;

/**
 * Shows an image (such as the result of claiming a coupon) over a shade as soon as it is made. A
 * tap anywhere closes it and then runs onClose.
 */
public class ResultImagePopup extends Group implements Disposable {
    /**
     * Owned by this popup and freed only in dispose.
     */
    private final Texture shadeTexture;

    public ResultImagePopup(BaseStage stage, String imagePath, final Runnable onClose) {
        setSize(stage.getWidth(), stage.getHeight());
        // A 3×3 pixmap is enough: the nine-patch keeps its 1-pixel borders and stretches the
        // middle pixel to any size.
        Pixmap pixmap = new Pixmap(3, 3, Pixmap.Format.RGBA8888);
        pixmap.setColor(new Color(0x00000099));
        pixmap.fill();
        shadeTexture = new Texture(pixmap);
        // The texture has already been made from it, so the pixmap is no longer needed.
        pixmap.dispose();
        Image shade = new Image(new NinePatchDrawable(new NinePatch(shadeTexture, 1, 1, 1, 1)));
        shade.setSize(getWidth(), getHeight());
        addActor(shade);
        DisposableImage image = new DisposableImage(imagePath);
        image.setPosition(getWidth() / 2, getHeight() / 2, Align.center);
        addActor(image);
        // The listener is on the group, not the image, so a tap anywhere on the shade also closes
        // the popup.
        addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                remove();
                // Disposed after remove, so the shade is no longer drawn once its texture is
                // freed.
                dispose();
                if (onClose != null) {
                    onClose.run();
                }
            }
        });
        stage.addActor(this);
    }

    @Override
    public void dispose() {
        shadeTexture.dispose();
    }
}
