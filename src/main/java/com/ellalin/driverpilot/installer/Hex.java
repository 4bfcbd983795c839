/*
 * Hex helpers: of encodes bytes as lowercase hex, isSha256 accepts exactly 64 hex digits in either
 * case, and normalizeSha256 trims and lowercases, mapping null to an empty string.
 */
package com.ellalin.driverpilot.installer;

import java.util.Locale;

final class Hex {
    private Hex() {
    }

    static String of(byte[] data) {
        char[] digits = "0123456789abcdef".toCharArray();
        char[] out = new char[data.length * 2];
        for (int i = 0; i < data.length; ++i) {
            // Masking turns a negative byte such as -1 into 255, giving "ff" instead of a negative
            // index.
            int value = data[i] & 0xFF;
            out[i * 2] = digits[value >>> 4];
            out[i * 2 + 1] = digits[value & 0x0F];
        }
        return new String(out);
    }

    static boolean isSha256(String value) {
        return value != null && value.matches("(?i)[0-9a-f]{64}");
    }

    static String normalizeSha256(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.US);
    }
}
