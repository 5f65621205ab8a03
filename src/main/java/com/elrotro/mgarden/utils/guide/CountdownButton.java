/*
 * A tappable translucent badge that shows a label and the whole seconds left. It counts down in
 * act and runs its finish action once, either at zero or on a tap. setDuration starts the count,
 * stop halts it and setOnFinish supplies the action. dispose frees the font and the generated
 * background texture, which removing the group does not do.
 */
package com.elrotro.mgarden.utils.guide;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.NinePatch;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.utils.Disposable;

import net.mwplay.nativefont.NativeFont;
import net.mwplay.nativefont.NativeLabel;

/**
 * "跳过 Ns": counts the seconds down and finishes at zero, or at once when tapped.
 */
public class CountdownButton extends Group implements Disposable {
    private final NativeFont font = new NativeFont();
    private final NativeLabel label;
    private final Texture texture;
    private Runnable onFinish;
    private float secondsLeft;
    private boolean running;

    public CountdownButton() {
        font.setSize(26);
        // A 3×3 pixmap of one colour, made into a nine-patch with one-pixel borders, stretches to
        // the button's 150×56 size.
        Pixmap pixmap = new Pixmap(3, 3, Pixmap.Format.RGBA8888);
        pixmap.setColor(new Color(0x00000080));
        pixmap.fill();
        texture = new Texture(pixmap);
        pixmap.dispose();
        setSize(150, 56);
        Image background = new Image(new NinePatchDrawable(new NinePatch(texture, 1, 1, 1, 1)));
        background.setSize(getWidth(), getHeight());
        addActor(background);
        label = new NativeLabel("跳过", font, Color.WHITE);
        addActor(label);
        addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                finish();
            }
        });
    }

    /**
     * Example: 5 starts the label at 5s. The value is whole seconds, but the count then runs on
     * float frame time.
     */
    public void setDuration(int seconds) {
        secondsLeft = seconds;
        running = true;
        showSeconds();
    }

    public void setOnFinish(Runnable onFinish) {
        this.onFinish = onFinish;
    }

    public void stop() {
        running = false;
    }

    @Override
    public void act(float delta) {
        super.act(delta);
        if (running) {
            // delta is frame time in seconds. With ceil, 2.3 s left shows 3s, and the label reads
            // 0s only once the time has run out.
            secondsLeft -= delta;
            showSeconds();
            // Overshooting below zero is fine: finish runs on the first frame at or under zero.
            if (secondsLeft <= 0) {
                finish();
            }
        }
    }

    private void showSeconds() {
        label.setText("跳过 " + Math.max(0, (int) Math.ceil(secondsLeft)) + "s");
        label.resetWidthAndHeight();
        // The label is re-centred on every update because the text width changes with the digits.
        label.setPosition((getWidth() - label.getWidth()) / 2, (getHeight() - label.getHeight()) / 2);
    }

    private void finish() {
        running = false;
        // The action is cleared before it runs, so a tap together with the timer, or a call made
        // from inside the action, fires it only once. A new setOnFinish is needed to arm it again.
        if (onFinish != null) {
            Runnable finish = onFinish;
            onFinish = null;
            finish.run();
        }
    }

    @Override
    public void dispose() {
        font.dispose();
        texture.dispose();
    }
}
