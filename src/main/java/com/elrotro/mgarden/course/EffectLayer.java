/*
 * Wraps an effect item and two textures in a scene group and frees them when the group is removed,
 * while a static pool holds effect items shared by every layer; releaseAll clears that pool in
 * bulk.
 */
package com.elrotro.mgarden.course;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Disposable;

import net.mwplay.nativefont.NativeFont;

public class EffectLayer extends Group implements Disposable {
    private static Array<DownloadHolder.EffectItem> pool = new Array<>();
    public static NativeFont font;
    private DownloadHolder.EffectItem activeEffect;

    Texture backgroundTexture;
    Texture iconTexture;

    @Override
    public boolean remove() {
        if (activeEffect != null) {
            activeEffect.release();
            pool.removeValue(activeEffect, true);
            activeEffect = null;
        }
        if (backgroundTexture != null) {
            backgroundTexture.dispose();
            backgroundTexture = null;
        }
        if (iconTexture != null) {
            iconTexture.dispose();
            iconTexture = null;
        }
        return super.remove();
    }

    public static final void releaseAll() {
        // Only finished items are released, but the pool is emptied of all of them.
        for (DownloadHolder.EffectItem effectItem : pool) {
            if (effectItem != null && effectItem.isFinished()) {
                effectItem.release();
            }
        }
        pool.clear();
    }

    boolean disposed;

    @Override
    public void dispose() {
        disposed = true;
    }
}
