/*
 * Each new lock icon loads the small lock texture through the shared AssetLoader and wraps it in a
 * DisposableImage.
 */
package com.elrotro.mgarden.course;

import com.badlogic.gdx.graphics.Texture;
import com.elrotro.mgarden.utils.guide.AssetLoader;
import com.elrotro.mgarden.utils.guide.DisposableImage;

/**
 * The padlock over a lesson item; UnlockItemActor shows, tints and moves it with the item's bone.
 */
public class LockIcon extends DisposableImage {
    public LockIcon() {
        super((Texture) AssetLoader.getInstance().load("classes/common/imgs/ic_lock_small.png"));
    }
}
