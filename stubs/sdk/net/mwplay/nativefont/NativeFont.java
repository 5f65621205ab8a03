/* Stand-in for the nativefont library (not served by any registry): libGDX's own default font; drawing the glyphs is the renderer's part. */
package net.mwplay.nativefont;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;

public class NativeFont extends BitmapFont {
    /** The glyph source of the real library; AndroidLauncher clears it when the game closes. */
    private static Object listener;

    /**
     * Bold and the appended text are only stored, and neither changes what is drawn.
     */
    private boolean bold;
    private final StringBuilder appended = new StringBuilder();

    public NativeFont() {
        super();
        setUseIntegerPositions(false);
    }

    /** Scales libGDX's default font (drawn at its line height) to the given pixel size. */
    public NativeFont setSize(int size) {
        getData().setScale(size / (getLineHeight() / getData().scaleY));
        return this;
    }

    public NativeFont setTextColor(Color color) {
        setColor(color);
        return this;
    }

    public NativeFont setBold(boolean bold) {
        this.bold = bold;
        return this;
    }

    /** Texts whose glyphs are made ahead of drawing. */
    public NativeFont appendText(String text) {
        appended.append(text);
        return this;
    }
}
