/*
 * Shows an animated text label that switches to its nextText animation after a random delay of
 * under one second, sizes the group to the label and runs an optional action when the label is
 * tapped. playVoice picks a voice clip by the subject stored as the user object and plays it. It
 * then plays the voicePath animation once and afterwards switches back to the nextText animation.
 * stopVoice stops the clip that was last loaded.
 */
package com.elrotro.mgarden.ad.popup;

import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.elrotro.mgarden.utils.classdata.ClassManager;
import com.elrotro.mgarden.utils.guide.AnimGroup;
import com.elrotro.mgarden.utils.guide.AssetLoader;

import java.util.Random;

/** 语音引导与动画 */
public class VoicePromptActor extends Group {
  /**
   * Holds the last clip played so that stopVoice can reach it.
   */
  private Sound sound;
  private AnimGroup textLabel;
  private String nextText;
  private String voicePath;

  public VoicePromptActor(
      final String text,
      final Runnable clickAction,
      final String nextText,
      String voicePath,
      String labelText) {
    textLabel = new AnimGroup(text);
    textLabel.getMainActor().setSkin(labelText);
    // The random delay, from 0 up to under 1 second, keeps prompts created together from starting
    // in step.
    textLabel.addAction(
        Actions.delay(
            new Random().nextFloat(),
            Actions.run(
                new Runnable() {
                  @Override
                  public void run() {
                    textLabel.playAnimation(nextText, true);
                  }
                })));
    // The name lets other code find the label with findActor("tv").
    textLabel.setName("tv");
    addActor(textLabel);
    setSize(textLabel.getWidth(), textLabel.getHeight());
    textLabel.addListener(
        new ClickListener() {
          @Override
          public void clicked(InputEvent event, float x, float y) {
            // A null clickAction makes taps do nothing.
            if (clickAction != null) {
              clickAction.run();
            }
          }
        });
    this.nextText = nextText;
    this.voicePath = voicePath;
  }

  /**
   * Does nothing before the first playVoice, and otherwise stops only the most recently loaded
   * clip.
   */
  public void stopVoice() {
    if (sound != null) {
      sound.stop();
    }
  }

  public void playVoice() {
    // The user object has to be one of the five ClassManager.Subject values handled here; any
    // other value plays no sound and leaves the previous sound reference unchanged.
    if (getUserObject() == ClassManager.Subject.CH) {
      // AssetLoader.load returns an object that is cast to Sound, and each branch plays its clip
      // once.
      sound = (Sound) AssetLoader.getInstance().load("music/voice/svo_ch.mp3");
      sound.play();
    } else if (getUserObject() == ClassManager.Subject.HI) {
      sound = (Sound) AssetLoader.getInstance().load("music/voice/svo_ls.mp3");
      sound.play();
    } else if (getUserObject() == ClassManager.Subject.GE) {
      sound = (Sound) AssetLoader.getInstance().load("music/voice/svo_lj.mp3");
      sound.play();
    } else if (getUserObject() == ClassManager.Subject.LI) {
      sound = (Sound) AssetLoader.getInstance().load("music/voice/svo_sh.mp3");
      sound.play();
    } else if (getUserObject() == ClassManager.Subject.SE) {
      sound = (Sound) AssetLoader.getInstance().load("music/voice/svo_kxts.mp3");
      sound.play();
    }
    // The animation change runs whether or not a subject matched.
    textLabel.playAnimationThen(
        voicePath,
        false,
        new Runnable() {
          @Override
          public void run() {
            textLabel.playAnimation(nextText, true);
          }
        });
  }
}
