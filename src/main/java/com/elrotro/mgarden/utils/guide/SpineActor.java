/*
 * Wraps a Spine skeleton as a scene2d actor: act advances the animation state and poses the
 * skeleton, and draw renders it through one renderer shared by every instance. Animations started
 * with the play methods run on track 1, cross-faded from whatever played there, and an optional
 * Runnable runs when that track's animation completes. The transform setters copy position,
 * rotation and scale onto the skeleton, so scene2d actions move the drawn figure.
 */
package com.elrotro.mgarden.utils.guide;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.esotericsoftware.spine.Animation;
import com.esotericsoftware.spine.AnimationState;
import com.esotericsoftware.spine.AnimationStateData;
import com.esotericsoftware.spine.Skeleton;
import com.esotericsoftware.spine.SkeletonData;
import com.esotericsoftware.spine.SkeletonRenderer;
import com.esotericsoftware.spine.SkeletonRendererDebug;
import com.esotericsoftware.spine.Skin;

public class SpineActor extends Actor {
    /**
     * Shared across instances and created by the first constructor, with premultiplied alpha
     * turned off.
     */
    static private SkeletonRenderer renderer;

    private SkeletonData skeletonData;
    private AnimationStateData stateData;
    private AnimationState animationState;
    private Skeleton skeleton;
    private SkeletonRendererDebug debugRenderer;

    /**
     * Fired when the track 1 animation completes; cleared after its first run when oneShot is
     * true.
     */
    private Runnable completionCallback;
    private boolean oneShot;

    private String loopAnimation;
    private float defaultMix = 0.2f;
    private boolean paused = false;

    public SpineActor(String skeletonPath) {
        if (renderer == null) {
            renderer = new SkeletonRenderer();
            renderer.setPremultipliedAlpha(false);
        }

        skeletonData = (SkeletonData) AssetLoader.getInstance().load(skeletonPath);
        stateData = new AnimationStateData(skeletonData);
        animationState = new AnimationState(stateData);
        skeleton = new Skeleton(skeletonData);

        animationState.addListener(new AnimationState.AnimationStateAdapter() {
            @Override
            public void complete(AnimationState.TrackEntry entry) { int trackIndex = entry.getTrackIndex(), loopCount = (int) (entry.getTrackTime() / (entry.getAnimationEnd() - entry.getAnimationStart()));
                // The callback is copied and cleared before it runs, so a callback that starts
                // another animation can install its own callback without it being wiped.
                if (1 == trackIndex && completionCallback != null) {
                    Runnable callBack = completionCallback;
                    if (oneShot) completionCallback = null;
                    callBack.run();
                } else if (loopCount <= 1 && !animationState.getCurrent(trackIndex).getLoop() && loopAnimation != null) {
                    playAnimation(loopAnimation, true);
                }
            }
        });
        stateData.setDefaultMix(defaultMix);
    }

    /** The animation playing on the play methods' track, or "" when none is. */
    public String getCurrentAnimation() {
        AnimationState.TrackEntry entry = animationState.getCurrent(1);
        return entry == null ? "" : entry.getAnimation().getName();
    }

    public void setSkin(String name) {
        skeleton.setSkin(name);
    }

    public Array<Skin> getSkins() {
        return skeletonData.getSkins();
    }

    public Array<Animation> getAnimations() {
        return skeletonData.getAnimations();
    }

    public void setMix(String fromAction, String toAction, float duration) {
        stateData.setMix(fromAction, toAction, duration);
    }

    public void setDefaultMix(float seconds) {
        defaultMix = seconds;
        stateData.setDefaultMix(seconds);
    }

    public void setTimeScale(float timeScale) {
        animationState.setTimeScale(timeScale);
    }


    @Override
    public void setPosition(float x, float y) {
        // Align.bottom makes x the horizontal centre and y the bottom of the actor's bounds, the
        // same point where the skeleton origin is placed.
        super.setPosition(x, y, Align.bottom);
        skeleton.setPosition(x, y);
    }

    /**
     * Ignores the alignment so scene2d move actions, which call this overload, still move the
     * skeleton with the actor.
     */
    @Override
    public void setPosition(float x, float y, int alignment) {
        setPosition(x, y);
    }

    @Override
    public void setRotation(float degrees) {
        super.setRotation(degrees);
        // Rotation goes onto the root bone and takes effect at the next updateWorldTransform in
        // act.
        skeleton.getRootBone().setRotation(degrees);
    }

    @Override
    public void rotateBy(float amount) {
        super.rotateBy(amount);
        skeleton.getRootBone().setRotation(getRotation());
    }

    @Override
    public void moveBy(float x, float y) {
        // Shifts the skeleton by the same delta instead of resetting it, keeping its offset from
        // the actor.
        super.moveBy(x, y);
        skeleton.setPosition(skeleton.getX() + x, skeleton.getY() + y);
    }

    @Override
    public void setScale(float scaleX, float scaleY) {
        super.setScale(scaleX, scaleY);
        skeleton.getRootBone().setScale(scaleX, scaleY);
    }

    @Override
    public void setScale(float scale) {
        setScale(scale, scale);
    }

    public AnimationState getAnimationState() {
        return animationState;
    }

    public Skeleton getSkeleton() {
        return skeleton;
    }

    public void playAnimation(String anim, boolean loop, Runnable onComplete) {
        playAnimationWithMix(anim, loop, defaultMix, onComplete);
    }

    public void playAnimation(String anim, boolean loop) {
        playAnimation(anim, loop, null);
    }

    public void playAnimationWithMix(String anim, boolean loop, float mixDuration, Runnable onComplete) {
        // Registers a from-to mix for the outgoing animation so the change cross-fades over
        // mixDuration; with nothing on track 1 the new animation starts at once. The callback is
        // set after setAnimation and is always one-shot.
        if (animationState.getCurrent(1) != null)
            setMix(animationState.getCurrent(1).getAnimation().getName(), anim, mixDuration);
        animationState.setAnimation(1, anim, loop);
        setCompletionCallback(onComplete, true);
    }

    public void setCompletionCallback(Runnable onComplete, boolean oneShot) {
        completionCallback = onComplete;
        this.oneShot = oneShot;
    }

    @Override
    public void act(float delta) {
        super.act(delta);
        if (paused) return;
        // Order matters: advance time, apply the pose to the skeleton, then compute the world
        // transforms that draw uses.
        try {
            animationState.update(delta);
            animationState.apply(skeleton);
            skeleton.updateWorldTransform();
        } catch (Exception error) {
        }
    }

    public void draw(Batch batch, float parentAlpha) {
        int srcFunc = batch.getBlendSrcFunc();
        int dstFunc = batch.getBlendDstFunc();

        skeleton.setColor(getColor());
        skeleton.getColor().a = parentAlpha;

        // The cast requires the stage to draw with a PolygonSpriteBatch; any other Batch type
        // throws ClassCastException.
        renderer.draw((PolygonSpriteBatch) batch, skeleton);

        // Restore the batch's blend function after drawing the skeleton.
        batch.setBlendFunction(srcFunc, dstFunc);
    }

    public void drawDebug(ShapeRenderer renderer) {
        // SkeletonRendererDebug begins and ends the ShapeRenderer itself, so the caller's renderer
        // is ended first and reopened for the actor's own bounds. The debug renderer is created
        // once and stays bound to the first ShapeRenderer passed in.
        renderer.end();
        if (debugRenderer == null) debugRenderer = new SkeletonRendererDebug(renderer);
        debugRenderer.draw(skeleton);
        renderer.begin();
        super.drawDebug(renderer);
    }

    public String getCurrentAnimationName() {
        return animationState.getCurrent(1) != null ? animationState.getCurrent(1).getAnimation().getName() : "";
    }

}
