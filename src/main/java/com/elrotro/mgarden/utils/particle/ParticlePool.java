/*
 * Creates Particles for one plist and texture when the pool has none free, each linked back to
 * this pool so that it frees itself when finished.
 */
package com.elrotro.mgarden.utils.particle;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.utils.Pool;

/**
 * Reuses effects of one plist and texture; a finished effect comes back by itself.
 */
public class ParticlePool extends Pool<Particle> {
    private final String plistPath;
    private final Texture texture;

    public ParticlePool(int initialCapacity, int max, String plistPath, Texture texture) {
        super(initialCapacity, max);
        this.plistPath = plistPath;
        this.texture = texture;
    }

    @Override
    protected Particle newObject() {
        // Each new effect reads and parses the plist again.
        Particle particle = new Particle(plistPath, texture);
        particle.pool = this;
        return particle;
    }
}
