/*
 * Builds a row of animated televisions, one per subject. Taps, whether direct or given in stage
 * coordinates, all go through one select path that plays the voice and reports the subject.
 * Animation advances only while playing, which play and stop toggle.
 */
package com.elrotro.mgarden.ad.popup;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.elrotro.mgarden.utils.classdata.ClassManager.Subject;

/**
 * The televisions of the video scene, one VoicePromptActor per video subject, named after it.
 * Tapping one speaks its subject and hands the subject to the callback. They move only between
 * play() and stop().
 */
public class VideoCharacter extends Group {
    public interface Callback {
        void onSubject(Subject subject);
    }

    /**
     * Paired with SKINS by index, so both arrays must keep the same length and order.
     */
    private static final Subject[] SUBJECTS = {Subject.CH, Subject.HI, Subject.GE, Subject.LI, Subject.SE};
    private static final String[] SKINS = {"a1", "a2", "a3", "a4", "default"};
    private Callback callback;
    private boolean playing;

    public VideoCharacter() {
        for (int i = 0; i < SUBJECTS.length; i++) {
            final VoicePromptActor tv = new VoicePromptActor("main/anims/others/tv.json", null, "idle", "mouth", SKINS[i]);
            tv.setName(SUBJECTS[i].name());
            tv.setUserObject(SUBJECTS[i]);
            // Each television sits its width plus 20 to the right of the one before. The group
            // grows to the last one's right edge and to the tallest height.
            tv.setPosition(i * (tv.getWidth() + 20), 0);
            tv.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    select(tv);
                }
            });
            addActor(tv);
            setSize(tv.getRight(), Math.max(getHeight(), tv.getHeight()));
        }
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /** A click given in stage coordinates, e.g. by a guide, selects the television under it. */
    public void handleClick(InputEvent event, float x, float y) {
        Vector2 local = stageToLocalCoordinates(new Vector2(x, y));
        // hit with touchable false finds actors even when they are not touchable. Walking up the
        // parents turns a hit on a television's inner part into the television itself, and the
        // walk stops at this group.
        for (Actor actor = hit(local.x, local.y, false); actor != null && actor != this; actor = actor.getParent()) {
            if (actor instanceof VoicePromptActor) {
                select((VoicePromptActor) actor);
                return;
            }
        }
    }

    private void select(VoicePromptActor tv) {
        tv.playVoice();
        if (callback != null) {
            // The subject comes from the user object set in the constructor.
            callback.onSubject((Subject) tv.getUserObject());
        }
    }

    public void play() {
        playing = true;
    }

    public void stop() {
        playing = false;
        // Every child is a VoicePromptActor added by the constructor, so the cast holds.
        for (Actor child : getChildren()) {
            ((VoicePromptActor) child).stopVoice();
        }
    }

    @Override
    public void act(float delta) {
        // Skipping super.act freezes every child's animation and actions while stopped.
        if (playing) {
            super.act(delta);
        }
    }
}
