/*
 * Builds small scene2d helpers: a rotating spinner image placed over an actor, character filters
 * for text fields, and adding many actors at once. The spinner texture is drawn once into a
 * Pixmap, then cached in a static field and shared by every spinner until clearCache disposes it.
 */
package com.elrotro.mgarden.utils.guide;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.utils.Align;

/**
 * Helpers for actors: the spinner that guards an actor while a request runs, text filters, and
 * the spinner texture they cache.
 */
public class ActorHelper {
    /**
     * Created on the first guard call and freed only by clearCache, so every spinner image shares
     * one GPU texture.
     */
    private static Texture spinner;

    /**
     * A spinner over the target. Its user object is the group it goes in (the target when it is a
     * group, else its parent): the request adds it there and keeps that group untouchable until
     * the reply. No target, no spinner.
     */
    public static Actor guard(Actor target) {
        if (target == null) {
            return null;
        }
        if (spinner == null) {
            // Draws a 64×64 disc with a small dot near its top edge, so turning the image makes
            // the dot circle.
            Pixmap pixmap = new Pixmap(64, 64, Pixmap.Format.RGBA8888);
            pixmap.setColor(new Color(0xFFFFFFC0));
            pixmap.fillCircle(32, 32, 30);
            pixmap.setColor(new Color(0xF39800FF));
            pixmap.fillCircle(32, 8, 8);
            spinner = new Texture(pixmap);
            // The Texture already holds the pixels, so the Pixmap can be freed now.
            pixmap.dispose();
        }
        Image wait = new Image(spinner);
        // When the target is not a group and has no parent, the user object is null.
        Group group = target instanceof Group ? (Group) target : target.getParent();
        wait.setUserObject(group);
        wait.setOrigin(Align.center);
        // For a group target the spinner is placed at the group's centre in the group's own
        // coordinates. For any other actor it goes at that actor's centre in the parent's
        // coordinates, where getX(Align.center) adds half the width to x.
        if (group == target) {
            wait.setPosition(target.getWidth() / 2, target.getHeight() / 2, Align.center);
        } else {
            wait.setPosition(target.getX(Align.center), target.getY(Align.center), Align.center);
        }
        // Turns one full clockwise circle per second around the centred origin set above.
        wait.addAction(Actions.forever(Actions.rotateBy(-360, 1f)));
        return wait;
    }

    /** Letters, digits and CJK characters only: no spaces or symbols. */
    public static TextField.TextFieldFilter createFilter() {
        return new TextField.TextFieldFilter() {
            @Override
            public boolean acceptChar(TextField textField, char c) {
                // Character.isLetterOrDigit accepts any Unicode letter or digit, so CJK characters
                // pass while spaces and punctuation are refused.
                return Character.isLetterOrDigit(c);
            }
        };
    }

    /** ASCII letters and digits only. */
    public static TextField.TextFieldFilter passwordFilter() {
        return new TextField.TextFieldFilter() {
            @Override
            public boolean acceptChar(TextField textField, char c) {
                return (c >= '0' && c <= '9') || (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
            }
        };
    }

    public static void addActors(Group group, Actor... actors) {
        for (Actor actor : actors) {
            group.addActor(actor);
        }
    }

    /**
     * Later guard calls rebuild the texture, and a second call here does nothing because the field
     * is already null.
     */
    public static void clearCache() {
        if (spinner != null) {
            spinner.dispose();
            spinner = null;
        }
    }
}
