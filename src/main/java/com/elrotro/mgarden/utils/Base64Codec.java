/*
 * A single shared instance whose decode hands the text to libGDX's Base64Coder, which throws
 * IllegalArgumentException on malformed input.
 */
package com.elrotro.mgarden.utils;

import com.badlogic.gdx.utils.Base64Coder;

/**
 * Base64 for the game's data, on every platform the game runs on.
 */
public class Base64Codec {
    private static final Base64Codec instance = new Base64Codec();

    public static Base64Codec getInstance() {
        return instance;
    }

    public byte[] decode(String text) {
        return Base64Coder.decode(text);
    }
}
