/*
 * Wraps one or more Spine skeleton actors in a scene2d group and sizes the group to a skeleton's
 * setup-pose bounds. The single-actor constructors fill mainActor, which the play, flip and
 * setColor methods drive. The array constructor fills the children list instead, which
 * getSpineActors and setChildrenColor use.
 */
package com.elrotro.mgarden.utils.guide;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.utils.Array;

public class AnimGroup extends Group {

    private SpineActor mainActor;
    private Array<SpineActor> children;

    /**
     * Each name becomes a child that is laid out in turn. The group ends up sized to the last
     * child's bounds, while each child is shifted by its own bounds offset.
     */
    public AnimGroup(Array<String> animNode) {
        if(children==null){
            children=new Array<SpineActor>();
        }
        for (String n : animNode) {
            SpineActor animActor = new SpineActor(n);
            children.add(animActor);
            this.addActor(animActor);
            layoutChild(animActor);
        }
    }

    public AnimGroup(String animName) {
        this(new SpineActor(animName));
        layoutMain();
    }

    public AnimGroup(SpineActor actor) {
        this.mainActor = actor;
        this.addActor(this.mainActor);
    }

    /**
     * Bounds are read in the setup pose after a zero-time act, so the skeleton's transforms are
     * current. Shifting the actor by the negated bounds origin puts the box at the group's local
     * origin: bounds starting at (-50, -10) move the actor to (50, 10).
     */
    public void layoutChild(SpineActor actor) {
        Vector2 size = new Vector2();
        Vector2 position = new Vector2();
        actor.getSkeleton().setBonesToSetupPose();
        actor.act(0);
        actor.getSkeleton().getBounds(position, size);
        setSize(size.x, size.y);
        actor.setPosition(-position.x, -position.y);
    }

    /**
     * Same measuring as layoutChild, applied to mainActor.
     */
    public void layoutMain() {
        Vector2 size = new Vector2();
        Vector2 position = new Vector2();
        this.mainActor.getSkeleton().setBonesToSetupPose();
        this.mainActor.act(0);

        this.mainActor.getSkeleton().getBounds(position, size);
        setSize(size.x, size.y);
        this.mainActor.setPosition(-position.x, -position.y);
    }

    public void playAnimation(String animName, boolean loop) {
        this.mainActor.playAnimation(animName, loop);
    }

    public void playAnimationThen(String animName, boolean loop, Runnable callback) {
        this.mainActor.playAnimation(animName, loop, callback);
    }

    public void playAnimationDelayed(String animName, boolean loop, float delay, final Runnable runnable) {
        this.mainActor.playAnimationWithMix(animName, loop, delay, runnable);
    }

    public Array<SpineActor> getSpineActors() {
        return this.children;
    }

    public SpineActor getMainActor() {
        return this.mainActor;
    }

    public void setFlipX(boolean toFlip) {
        this.getMainActor().getSkeleton().setFlipX(toFlip);
    }

    public void setChildrenColor(Color color) {
        for (SpineActor a : children) {
            a.setColor(color);
        }
    }

    /**
     * Tints the group and the main actor only; the children list is tinted by setChildrenColor.
     */
    @Override
    public void setColor(Color color) {
        super.setColor(color);
        mainActor.setColor(color);
    }
}
