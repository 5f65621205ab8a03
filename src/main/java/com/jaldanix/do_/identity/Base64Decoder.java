/*
 * Decrypts text with AesCipher. decodeOrNull also reads the decrypted text as Base64 and turns its
 * bytes into a String. It returns null when decryption yields empty text or the text is not valid
 * Base64.
 */
package com.jaldanix.do_.identity;

import com.jaldanix.do_.do_.codec.AesCipher;
import com.jaldanix.do_.do_.codec.Base64Codec;
import com.jaldanix.do_.do_.codec.StringUtils;

public class Base64Decoder {
    public String decode(String text) {
        return AesCipher.decrypt(text);
    }

    public String decodeOrNull(String text) {
        String decrypted = AesCipher.decrypt(text);
        String result = null;
        if (!StringUtils.isEmpty(decrypted)) {
            try {
                byte[] bytes = Base64Codec.decode(decrypted, 0);
                // Builds the string with the platform default charset.
                result = new String(bytes);
            } catch (IllegalArgumentException e) {
                // not valid Base64: result stays null
            }
        }
        return result;
    }
}
