/* Stand-in for the nativefont library (not served by any registry): libGDX's own default font; drawing the glyphs is the renderer's part. */
package net.mwplay.nativefont;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.ui.Label;

public class NativeLabel extends Label {
    public NativeLabel(CharSequence text, LabelStyle style) {
        super(text, style);
    }

    public NativeLabel(CharSequence text, NativeFont font) {
        this(text, font, font.getColor());
    }

    public NativeLabel(CharSequence text, NativeFont font, Color color) {
        super(text, new LabelStyle(font, color));
    }

    /** Sets the text on the render thread, so any thread may call it. */
    public void postText(final String text) {
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                setText(text);
            }
        });
    }

    /** Sizes the label to its text. */
    public void resetWidthAndHeight() {
        setSize(getPrefWidth(), getPrefHeight());
    }
}
