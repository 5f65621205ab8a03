/*
 * Converts between plain text and its gzip-plus-Base64 form, both ways in UTF-8. decompress can
 * take any stored text, since it passes through whatever it cannot unpack.
 */
package com.elrotro.mgarden.utils;

import com.badlogic.gdx.utils.Base64Coder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Texts stored compressed: gzip of the UTF-8 bytes, in Base64 (so a compressed text starts with
 * "H4s"). compress passes on a failure to write; a text that is not in that form is returned by
 * decompress as it is.
 */
public class GzipUtils {
    public static String compress(String text) throws IOException {
        // null and empty text come back unchanged, uncompressed.
        if (text == null || text.length() == 0) {
            return text;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        GZIPOutputStream gzip = new GZIPOutputStream(bytes);
        gzip.write(text.getBytes("UTF-8"));
        // close writes the gzip trailer, so it must come before the bytes are read out.
        gzip.close();
        return new String(Base64Coder.encode(bytes.toByteArray()));
    }

    public static String decompress(String text) {
        if (text == null || !text.startsWith("H4s")) {
            return text;
        }
        try {
            // trim drops whitespace around the stored text before decoding.
            GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(Base64Coder.decode(text.trim())));
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = gzip.read(buffer)) > 0) {
                bytes.write(buffer, 0, n);
            }
            gzip.close();
            return bytes.toString("UTF-8");
        } catch (IOException | IllegalArgumentException e) {
            return text;
        }
    }
}
