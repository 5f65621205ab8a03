/*
 * Builds a 160-pixel circle button with a centred label that pulses between scale 1 and 1.1 each
 * second. It centres itself on whatever stage it joins, and a tap removes it and runs onComplete.
 * The circle texture and the font are static: the first instance makes them, every button shares
 * them, and clearCache disposes them.
 */
package com.elrotro.mgarden.utils.guide;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.elrotro.mgarden.utils.SceneType;
import com.elrotro.mgarden.utils.classdata.ClassManager;

import net.mwplay.nativefont.NativeFont;
import net.mwplay.nativefont.NativeLabel;
import com.badlogic.gdx.scenes.scene2d.Stage;

/**
 * The round "进入" button shown over the house the first time a child enters a subject's scene;
 * a tap removes it and completes.
 */
public class SceneLinkButton extends Group {
    private static Texture circle;
    private static NativeFont font;
    public final SceneType sceneType;
    private Runnable onComplete;

    public SceneLinkButton(ClassManager.Subject subject) {
        // Any subject other than MA maps to SceneType.LO.
        sceneType = subject == ClassManager.Subject.MA ? SceneType.MA : SceneType.LO;
        // circle and font are created together, so a null circle means both are missing; after
        // clearCache the next button makes them again.
        if (circle == null) {
            Pixmap pixmap = new Pixmap(128, 128, Pixmap.Format.RGBA8888);
            pixmap.setColor(new Color(0xF39800FF));
            // Radius 63 in a 128 square keeps the whole circle inside the pixmap.
            pixmap.fillCircle(64, 64, 63);
            circle = new Texture(pixmap);
            pixmap.dispose();
            font = new NativeFont();
            font.setSize(36);
        }
        setSize(160, 160);
        Image image = new Image(circle);
        image.setSize(getWidth(), getHeight());
        addActor(image);
        NativeLabel label = new NativeLabel("进入", font, Color.WHITE);
        label.resetWidthAndHeight();
        label.setPosition(getWidth() / 2, getHeight() / 2, Align.center);
        addActor(label);
        setOrigin(Align.center);
        // The origin is set to the centre first, so the pulse grows around the middle; each half
        // of the pulse takes 0.5 s.
        addAction(Actions.forever(Actions.sequence(Actions.scaleTo(1.1f, 1.1f, 0.5f), Actions.scaleTo(1f, 1f, 0.5f))));
        addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // The button is removed before onComplete runs, so the callback already sees it
                // off the stage.
                remove();
                if (onComplete != null) {
                    onComplete.run();
                }
            }
        });
    }

    @Override
    protected void setStage(Stage stage) {
        // Centring happens here because the stage size is only known once the button is added;
        // removal calls this with null and leaves the position alone.
        super.setStage(stage);
        if (stage != null) {
            setPosition(stage.getWidth() / 2, stage.getHeight() / 2, Align.center);
        }
    }

    public void setOnComplete(Runnable onComplete) {
        this.onComplete = onComplete;
    }

    /**
     * Every live button draws with these shared objects, so call this only when no button is shown
     * any more.
     */
    public static void clearCache() {
        if (circle != null) {
            circle.dispose();
            font.dispose();
            circle = null;
            font = null;
        }
    }
}
