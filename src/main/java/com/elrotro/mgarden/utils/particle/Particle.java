/*
 * Reads the numeric entries of a plist into a key-to-value map and runs a simple emitter from
 * them. act spawns particles at a rate that keeps about maxParticles alive, moves each by its
 * velocity and gravity, and drops each when its age reaches its life. draw renders each particle
 * as the one texture, sized from start to finish size and fading as it ages. Positions are
 * relative to the actor, so moving the actor moves every live particle.
 */
package com.elrotro.mgarden.utils.particle;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.ObjectMap;
import com.badlogic.gdx.utils.Pool;
import com.elrotro.mgarden.utils.guide.AssetLoader;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A particle effect of a Cocos2d particle .plist, drawn with one texture. The effect emits for
 * the plist's duration (-1: for ever) or for ever while looping; when a finished effect has no
 * particles left it leaves its parent and goes back to its pool.
 */
public class Particle extends Actor implements Pool.Poolable {
    /**
     * Captures a key name and the text of the real, integer or string element right after it;
     * other value kinds, such as arrays or dicts, are not matched.
     */
    private static final Pattern ENTRY = Pattern.compile("<key>([^<]+)</key>\\s*<(?:real|integer|string)>([^<]*)</");

    private final Texture texture;
    private final ObjectMap<String, Float> config = new ObjectMap<String, Float>();
    private final Array<float[]> particles = new Array<float[]>();
    ParticlePool pool;
    private boolean emitting, looping;
    private float elapsed, toEmit;

    public Particle(String plistPath, Texture texture) {
        this.texture = texture;
        Matcher matcher = ENTRY.matcher(AssetLoader.getInstance().resolvePath(plistPath).readString("UTF-8"));
        while (matcher.find()) {
            try {
                config.put(matcher.group(1), Float.parseFloat(matcher.group(2).trim()));
            } catch (NumberFormatException e) {
                // a texture name or other text: not a number the effect uses
            }
        }
        // The size spans the spawn area: twice each position variance, at least 1.
        setSize(Math.max(1, 2 * value("sourcePositionVariancex")), Math.max(1, 2 * value("sourcePositionVariancey")));
    }

    /** An effect over the touch, whatever its touchable flag: the touch goes on to what is under it. */
    @Override
    public Actor hit(float x, float y, boolean touchable) {
        return null;
    }

    private float value(String key) {
        // Missing keys read as 0.
        return config.get(key, 0f);
    }

    private float vary(String key) {
        // Example: speed 100 with speedVariance 20 gives a value between 80 and 120.
        return value(key) + value(key + "Variance") * MathUtils.random(-1f, 1f);
    }

    public void setLooping(boolean looping) {
        this.looping = looping;
        // Also starts emitting and resets the elapsed time.
        setEmitting(true);
    }

    public void setEmitting(boolean emitting) {
        this.emitting = emitting;
        elapsed = 0;
    }

    @Override
    public void act(float delta) {
        super.act(delta);
        float duration = value("duration");
        if (emitting) {
            elapsed += delta;
            // A duration below 0 never ends; the frame that ends emission still spawns particles
            // below.
            if (!looping && duration >= 0 && elapsed > duration) {
                emitting = false;
            }
            float life = Math.max(0.01f, value("particleLifespan"));
            // The rate is maxParticles per lifespan: maxParticles 50 and lifespan 2 give 25 a
            // second, so a 0.1 s frame adds 2.5, spawns two and carries 0.5.
            toEmit += delta * value("maxParticles") / life;
            while (toEmit >= 1 && particles.size < value("maxParticles")) {
                toEmit--;
                float angle = vary("angle") * MathUtils.degreesToRadians, speed = vary("speed");
                // x, y, speed x, speed y, life, age
                particles.add(new float[]{value("sourcePositionVariancex") * MathUtils.random(-1f, 1f),
                        value("sourcePositionVariancey") * MathUtils.random(-1f, 1f), MathUtils.cos(angle) * speed,
                        MathUtils.sin(angle) * speed, Math.max(0.01f, vary("particleLifespan")), 0});
            }
            // Anything left over after hitting the cap is dropped, so no burst follows when room
            // frees up.
            if (toEmit >= 1) {
                toEmit = 0;
            }
        }
        // Runs backwards so removeIndex does not skip the next particle.
        for (int i = particles.size - 1; i >= 0; i--) {
            float[] p = particles.get(i);
            p[5] += delta;
            if (p[5] >= p[4]) {
                particles.removeIndex(i);
                continue;
            }
            // Velocity is updated before position, both by gravity per second.
            p[2] += value("gravityx") * delta;
            p[3] += value("gravityy") * delta;
            p[0] += p[2] * delta;
            p[1] += p[3] * delta;
        }
        // The parent check stops an effect that is not yet added, or already removed, from being
        // freed again.
        if (!emitting && particles.size == 0 && getParent() != null) {
            remove();
            if (pool != null) {
                pool.free(this);
            }
        }
    }

    @Override
    public void draw(Batch batch, float parentAlpha) {
        float start = Math.max(1, value("startParticleSize")), finish = value("finishParticleSize");
        for (float[] p : particles) {
            // t runs from 0 at birth towards 1 at the end of life; e.g. start 32, finish 8 and t
            // 0.5 give size 20 and half the alpha.
            float t = p[5] / p[4];
            float size = finish <= 0 ? start : start + (finish - start) * t;
            batch.setColor(getColor().r, getColor().g, getColor().b, getColor().a * parentAlpha * (1 - t));
            batch.draw(texture, getX() + p[0] - size / 2, getY() + p[1] - size / 2, size, size);
        }
        // Leaves the batch tint white for whatever draws next.
        batch.setColor(1, 1, 1, 1);
    }

    @Override
    public void reset() {
        // Clears the state for reuse from the pool; the parsed config and the texture are kept.
        particles.clear();
        emitting = false;
        looping = false;
        elapsed = 0;
        toEmit = 0;
        getColor().a = 1;
    }
}
