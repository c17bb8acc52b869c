/*
 * Decides whether a template still has an unterminated "${" placeholder or a trailing "$",
 * scanning left to right and recursing past each placeholder it accepts.
 */
package com.alvator.opc.docprocessor;

public class SubstitutionChecker {

    /**
     * Examples: "${a}b" and "$x" give true, while "${a" and "a$" give false; "${a\}" is also false
     * because a backslash makes the scan skip the character after it.
     */
    public static boolean isSubstitutionComplete(String template) {
        int idx = template.indexOf("$");
        if (idx >= 0) {
            String working = idx > 0 ? template.substring(idx) : template;
            int len = working.length();
            if (len == 1) {
                return false;
            }
            if (working.charAt(1) == '{') {
                for (int i = 2 ; i < len ; i++) {
                    if (working.charAt(i) == '}') {
                        return isSubstitutionComplete(working.substring(i + 1));
                    }
                    if (working.charAt(i) == '\\') {
                        i++;
                    }
                }
                return false;
            }
            return isSubstitutionComplete(working.substring(1));
        }
        return true;
    }
}
