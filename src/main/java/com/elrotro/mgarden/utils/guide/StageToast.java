/*
 * Builds a toast group: a label padded 30 px left and right and 15 px top and bottom over a
 * stretched band. The toast is not touchable, so taps reach whatever lies beneath it. The font and
 * band texture are static, made by the first toast and freed by disposeAll.
 */
package com.elrotro.mgarden.utils.guide;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.NinePatch;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;

import net.mwplay.nativefont.NativeFont;
import net.mwplay.nativefont.NativeLabel;

/**
 * A short message at the bottom of a stage, white on a dark band. show() fades it out after two
 * seconds; one made with new stays until removed.
 */
public class StageToast extends Group {
    static final float SHOWN_SECONDS = 2f;
    private static NativeFont font;
    private static Texture band;

    public StageToast(String text) {
        // font and band are made together, so a null font means both must be rebuilt, for example
        // after disposeAll.
        if (font == null) {
            font = new NativeFont();
            font.setSize(28);
            Pixmap pixmap = new Pixmap(3, 3, Pixmap.Format.RGBA8888);
            pixmap.setColor(new Color(0x000000B0));
            pixmap.fill();
            band = new Texture(pixmap);
            pixmap.dispose();
        }
        NativeLabel label = new NativeLabel(text, font, Color.WHITE);
        label.resetWidthAndHeight();
        // A 3×3 texture split 1,1,1,1 leaves a one-pixel centre that stretches to any toast size.
        Image background = new Image(new NinePatchDrawable(new NinePatch(band, 1, 1, 1, 1)));
        // Example: a 200×40 label gives a 260×70 toast.
        setSize(label.getWidth() + 60, label.getHeight() + 30);
        background.setSize(getWidth(), getHeight());
        label.setPosition(30, 15);
        addActor(background);
        addActor(label);
        setTouchable(Touchable.disabled);
        // The default spot for a toast added directly; show() moves it.
        setPosition(700 - getWidth() / 2, 120);
    }

    /** Shows text on the stage; a null stage (an actor already removed) shows nothing. */
    public static void show(Stage stage, String text) {
        if (stage == null || text == null) {
            return;
        }
        StageToast toast = new StageToast(text);
        // Centred across the stage at 15% of its height, e.g. y 120 on a stage 800 high.
        toast.setPosition((stage.getWidth() - toast.getWidth()) / 2, stage.getHeight() * 0.15f);
        // Stays for 2 s, fades over 0.3 s, then removes itself, so the caller keeps no reference.
        toast.addAction(Actions.sequence(Actions.delay(SHOWN_SECONDS), Actions.fadeOut(0.3f), Actions.removeActor()));
        stage.addActor(toast);
    }

    /** The font and band are shared by every toast: they go with the game. */
    public static void disposeAll() {
        // Any toast still on a stage would draw with freed objects, so call this only when none
        // remains.
        if (font != null) {
            font.dispose();
            band.dispose();
            font = null;
            band = null;
        }
    }
}
