/*
 * Builds the canonical string of a parameter map and checks an RSA signature over it; callers pass
 * buildContent's output to verify along with the signature and the Base64 public key.
 */
package com.elrotro.mgarden.utils;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Checks a pay result signed by the pay server with its RSA key (SHA256withRSA).
 */
public class SignUtils {
    /** The signed text: "key=value" of the non-null entries, sorted by key, joined by "&". */
    public static String buildContent(Map<String, Object> params) {
        List<String> keys = new ArrayList<>(params.keySet());
        // Keys sort in String order, so uppercase comes before lowercase, and values are appended
        // through toString without encoding.
        Collections.sort(keys);
        StringBuilder content = new StringBuilder();
        for (String key : keys) {
            Object value = params.get(key);
            if (value != null) {
                // {b=2, a=1, c=null} gives "a=1&b=2"; a null value drops its key entirely.
                content.append(content.length() == 0 ? "" : "&").append(key).append('=').append(value);
            }
        }
        return content.toString();
    }

    /** Whether sign (Base64) is the signature of content under the Base64 X.509 public key. */
    public static boolean verify(String content, String sign, String publicKey) {
        // Missing input gives a plain false, not an exception.
        if (content == null || sign == null || publicKey == null) {
            return false;
        }
        try {
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT)));
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initVerify(key);
            signature.update(content.getBytes("UTF-8"));
            return signature.verify(Base64.decode(sign, Base64.DEFAULT));
        } catch (Exception e) {
            return false;
        }
    }
}
