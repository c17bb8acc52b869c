package com.alvator.opc.docprocessor;

/**
 * Keeps text writable as XML 1.0 content.
 */
public class XMLValidator
{
    /**
     * The text without the characters XML 1.0 does not allow (control characters other than tab,
     * newline and carriage return, lone surrogates, U+FFFE and U+FFFF); null stays null.
     */
    public static String safeXmlText(String text)
    {
        if (text == null)
            return null;
        StringBuilder sb = new StringBuilder(text.length());
        text.codePoints().filter(XMLValidator::isXmlChar).forEach(sb::appendCodePoint);
        return sb.toString();
    }

    static boolean isXmlChar(int c)
    {
        return c == 0x9 || c == 0xA || c == 0xD
            || (c >= 0x20 && c <= 0xD7FF)
            || (c >= 0xE000 && c <= 0xFFFD)
            || (c >= 0x10000 && c <= 0x10FFFF);
    }
}
