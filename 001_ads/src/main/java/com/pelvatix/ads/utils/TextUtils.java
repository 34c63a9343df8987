package com.pelvatix.ads.utils;

public class TextUtils {

    /**
     * @return Whether the string is null or has no characters.
     */
    public static boolean isEmpty(String string) {
        return string == null || string.isEmpty();
    }
}
