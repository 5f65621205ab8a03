/*
 * Subclasses NativeTextField with the same constructor and adds no behaviour of its own.
 */
package com.elrotro.mgarden.utils.guide;

import net.mwplay.nativefont.NativeTextField;

/**
 * A text box in the game's font; disabled, it shows text the user cannot edit.
 */
public class TextInput extends NativeTextField {
    public TextInput(String text, TextFieldStyle style) {
        super(text, style);
    }
}
