/*
 * Wraps one particle effect of a download so its owner can poll whether the effect has run to its
 * end and then dispose of it; the item holds no other state.
 */
package com.elrotro.mgarden.course;

import com.badlogic.gdx.graphics.g2d.ParticleEffect;

/**
 * What a download shows while it runs.
 */
public class DownloadHolder {
    /** A particle effect of a download; released once, when its layer goes. */
    public static class EffectItem {
        private final ParticleEffect effect;

        public EffectItem(ParticleEffect effect) {
            this.effect = effect;
        }

        public boolean isFinished() {
            return effect.isComplete();
        }

        public void release() {
            effect.dispose();
        }
    }
}
