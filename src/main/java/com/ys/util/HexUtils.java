/*
 * Renders bytes as lowercase hex, two characters per byte, high nibble first.
 */
package com.ys.util;

public class HexUtils {
	
	private static final char[] HEX = "0123456789abcdef".toCharArray();

    public static String cvtHex(byte[] v) {
        StringBuilder sb = new StringBuilder();
        for (byte cur : v) {
            // Masking drops the sign-extended bits after the shift, so byte -1 gives 15, then 'f'.
            int val = 0xF & (cur >> 4);
            sb.append(HEX[val]);
            val = 0xF & cur;
            sb.append(HEX[val]);
        }
        return sb.toString();
    }
}
