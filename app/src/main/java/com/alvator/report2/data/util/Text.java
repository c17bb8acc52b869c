/*
 * Static string helpers: case conversion uses the default locale, and every method except
 * findAndReplace calls a method on s directly, so a null s throws NullPointerException.
 */
package com.alvator.report2.data.util;

import com.alvator.arch.StringUtil;

import java.util.Locale;

public class Text {

    public static String uppercase(String s) {
        return s.toUpperCase(Locale.getDefault());
    }

    public static String lowercase(String s) {
        return s.toLowerCase(Locale.getDefault());
    }

    public static boolean equal(String s, String t) {
        return s.equals(t);
    }

    public static String trim(String s) {
        return s.trim();
    }

    public static String findAndReplace(String sToTest, String sToFind, String sToReplace) {
        return StringUtil.findAndReplace(sToTest, sToFind, sToReplace);
    }
}
