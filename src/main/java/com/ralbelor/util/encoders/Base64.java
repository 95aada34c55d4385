package com.ralbelor.util.encoders;

/**
 * Base64 with the standard alphabet.
 */
public class Base64 {

    /**
     * Decodes Base64 text; line breaks and other whitespace are ignored.
     */
    public static byte[] decode(String data) {
        return android.util.Base64.decode(data, android.util.Base64.DEFAULT);
    }
}
