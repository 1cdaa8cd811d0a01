package com.alvolio.util;

/**
 * Base64 for config links and authorization headers, handing on to java.util.Base64.
 */
public class Base64 {

    /**
     * @return the decoded bytes, or null when data is not Base64
     */
    public static byte[] decode(String data) {
        try {
            return java.util.Base64.getDecoder().decode(data);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public static String encodeToString(byte[] data, boolean lineSeparators) {
        return lineSeparators
                ? java.util.Base64.getMimeEncoder().encodeToString(data)
                : java.util.Base64.getEncoder().encodeToString(data);
    }
}
