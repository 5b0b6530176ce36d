package com.brabelor.lib;

import java.util.Base64;

/**
 * Standard Base64, as AES_Util stores its IV and cipher text.
 */
public class Base64Coder {
    public static char[] encode(byte[] in) {
        return Base64.getEncoder().encodeToString(in).toCharArray();
    }

    public static byte[] decode(String s) {
        return Base64.getDecoder().decode(s);
    }
}
