/* Stand-in for the nativefont library (not served by any registry): libGDX's own default font; drawing the glyphs is the renderer's part. */
package net.mwplay.nativefont;

import com.badlogic.gdx.scenes.scene2d.ui.TextField;

public class NativeTextField extends TextField {
    public NativeTextField(String text, TextFieldStyle style) {
        super(text, style);
    }

    public void setPasswordCharacter(String passwordCharacter) {
        setPasswordCharacter(passwordCharacter.charAt(0));
    }
}
