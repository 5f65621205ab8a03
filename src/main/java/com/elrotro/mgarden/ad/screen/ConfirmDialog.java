/*
 * Builds a shaded, centred panel of a wrapped message and two buttons out of textures it makes and
 * owns, and frees them all when closed. setMessage may run before or after build. show builds when
 * needed, sizes the dialog to the stage, wires the buttons and adds the dialog on top. Closing
 * removes and disposes the dialog before the button's callback runs.
 */
package com.elrotro.mgarden.ad.screen;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.NinePatch;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Disposable;
import com.elrotro.mgarden.utils.guide.BaseStage;

import net.mwplay.nativefont.NativeFont;
import net.mwplay.nativefont.NativeLabel;

/**
 * A modal question over a stage: the message, "确定" and "取消". Each button closes the dialog,
 * then runs its callback.
 */
public class ConfirmDialog extends Group implements Disposable {
    /**
     * Every texture drawable() makes, all freed together in dispose.
     */
    private final Array<Texture> textures = new Array<Texture>();
    private NativeFont font;
    private String message = "";
    private Group panel;

    /**
     * Before build, only the field is set, and the label picks it up when it is made. After build,
     * the label is updated in place. Returns this for chaining.
     */
    public ConfirmDialog setMessage(String message) {
        this.message = message;
        if (panel != null) {
            ((Label) panel.findActor("message")).setText(message);
        }
        return this;
    }

    /** Makes the dialog's actors. */
    public ConfirmDialog build() {
        // Already built: a second call makes no new actors or textures.
        if (panel != null) {
            return this;
        }
        font = new NativeFont();
        font.setSize(30);
        Image shade = new Image(drawable(0x00000099));
        shade.setName("shade");
        addActor(shade);
        panel = new Group();
        panel.setName("panel");
        panel.setSize(700, 360);
        Image background = new Image(drawable(0xFFF6E0FF));
        background.setSize(panel.getWidth(), panel.getHeight());
        panel.addActor(background);
        NativeLabel label = new NativeLabel(message, font, new Color(0x5A3A1EFF));
        label.setName("message");
        label.setWrap(true);
        label.setAlignment(Align.center);
        // The label fills the panel minus 40 on each side, from y = 130 up to 320, which is 40
        // below the panel's top.
        label.setBounds(40, 130, panel.getWidth() - 80, 190);
        panel.addActor(label);
        // ok spans x 380 to 620 and cancel spans 80 to 320 in the 700-wide panel: 80 from each
        // edge, with 60 between them.
        panel.addActor(button("ok", "确定", 0x7CC242FF, panel.getWidth() / 2 + 30));
        panel.addActor(button("cancel", "取消", 0xB0B0B0FF, panel.getWidth() / 2 - 270));
        addActor(panel);
        return this;
    }

    private TextButton button(String name, String text, int color, float x) {
        // The pressed look keeps the RGB bytes and sets the alpha byte to 0x99: 0x7CC242FF becomes
        // 0x7CC24299.
        TextButton.TextButtonStyle style = new TextButton.TextButtonStyle(drawable(color), drawable(color & 0xFFFFFF00 | 0x99), null, font);
        style.fontColor = Color.WHITE;
        TextButton button = new TextButton(text, style);
        button.setName(name);
        button.setBounds(x, 40, 240, 80);
        return button;
    }

    /**
     * Makes a 3×3 texture that a nine-patch with 1-pixel borders stretches to any size. Each call
     * makes a new texture and records it for disposal.
     */
    private NinePatchDrawable drawable(int rgba) {
        Pixmap pixmap = new Pixmap(3, 3, Pixmap.Format.RGBA8888);
        pixmap.setColor(new Color(rgba));
        pixmap.fill();
        Texture texture = new Texture(pixmap);
        pixmap.dispose();
        textures.add(texture);
        return new NinePatchDrawable(new NinePatch(texture, 1, 1, 1, 1));
    }

    /** Shows the dialog on top of the stage; onOk and onCancel may be null. */
    public ConfirmDialog show(BaseStage stage, final Runnable onOk, final Runnable onCancel) {
        build();
        setSize(stage.getWidth(), stage.getHeight());
        // The shade is sized here rather than in build because the stage size is known only now.
        findActor("shade").setSize(getWidth(), getHeight());
        panel.setPosition((getWidth() - panel.getWidth()) / 2, (getHeight() - panel.getHeight()) / 2);
        panel.findActor("ok").addListener(closing(onOk));
        panel.findActor("cancel").addListener(closing(onCancel));
        stage.addActor(this);
        return this;
    }

    private ClickListener closing(final Runnable then) {
        return new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // The dialog is closed before the callback, so the callback can show another
                // dialog without this one still on the stage.
                close();
                if (then != null) {
                    then.run();
                }
            }
        };
    }

    public void close() {
        remove();
        dispose();
    }

    @Override
    public void dispose() {
        for (Texture texture : textures) {
            texture.dispose();
        }
        textures.clear();
        if (font != null) {
            font.dispose();
            // Disposed and nulled so a second dispose does nothing more.
            font = null;
        }
    }
}
