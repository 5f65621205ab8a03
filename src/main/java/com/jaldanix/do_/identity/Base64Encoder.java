/*
 * Encrypts with AesCipher. The byte[] overload Base64-encodes the bytes first, which is the
 * reverse of the decrypt-then-Base64-decode order in Base64Decoder.decodeOrNull. decode only
 * decrypts.
 */
package com.jaldanix.do_.identity;

import com.jaldanix.do_.do_.codec.AesCipher;
import com.jaldanix.do_.do_.codec.Base64Codec;

public class Base64Encoder {
    public String encode(byte[] bytes) {
        String result = Base64Codec.encode(bytes, 2);
        result = AesCipher.encrypt(result);
        return result;
    }


    public String encode(String text) {
        return AesCipher.encrypt(text);
    }

    public String decode(String text) {
        return AesCipher.decrypt(text);
    }
}
