package com.alvator.util;

/**
 * Character classes used in text layout, and decoding of \\uXXXX escapes.
 */
public final class CharUtil {
	private CharUtil() {
	}

	/**
	 * Chinese, Japanese and Korean characters, drawn upright in vertical text: the CJK
	 * ideographs, kana, Hangul, Bopomofo, CJK symbols and the full-width forms.
	 */
	public static boolean isCJK(char c) {
		Character.UnicodeBlock block = Character.UnicodeBlock.of(c);
		return block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
			|| block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A
			|| block == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS
			|| block == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION
			|| block == Character.UnicodeBlock.CJK_RADICALS_SUPPLEMENT
			|| block == Character.UnicodeBlock.KANGXI_RADICALS
			|| block == Character.UnicodeBlock.CJK_COMPATIBILITY
			|| block == Character.UnicodeBlock.CJK_COMPATIBILITY_FORMS
			|| block == Character.UnicodeBlock.ENCLOSED_CJK_LETTERS_AND_MONTHS
			|| block == Character.UnicodeBlock.HIRAGANA
			|| block == Character.UnicodeBlock.KATAKANA
			|| block == Character.UnicodeBlock.KATAKANA_PHONETIC_EXTENSIONS
			|| block == Character.UnicodeBlock.BOPOMOFO
			|| block == Character.UnicodeBlock.BOPOMOFO_EXTENDED
			|| block == Character.UnicodeBlock.HANGUL_SYLLABLES
			|| block == Character.UnicodeBlock.HANGUL_JAMO
			|| block == Character.UnicodeBlock.HANGUL_COMPATIBILITY_JAMO
			|| block == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS;
	}

	/** Characters of scripts whose letters join one to the next (they are laid out as a run). */
	public static boolean isJoined(char c) {
		Character.UnicodeScript script;
		try {
			script = Character.UnicodeScript.of(c);
		} catch (IllegalArgumentException e) {
			return false;
		}
		return script == Character.UnicodeScript.ARABIC
			|| script == Character.UnicodeScript.SYRIAC
			|| script == Character.UnicodeScript.MONGOLIAN
			|| script == Character.UnicodeScript.NKO
			|| script == Character.UnicodeScript.MANDAIC
			|| script == Character.UnicodeScript.DEVANAGARI
			|| script == Character.UnicodeScript.BENGALI;
	}

	public static boolean isArabic(char c) {
		return Character.UnicodeScript.of(c) == Character.UnicodeScript.ARABIC;
	}

	public static boolean isHebrew(char c) {
		return Character.UnicodeScript.of(c) == Character.UnicodeScript.HEBREW;
	}

	public static boolean isSyriac(char c) {
		return Character.UnicodeScript.of(c) == Character.UnicodeScript.SYRIAC;
	}

	/**
	 * Replaces each \\uXXXX (four hex digits) with its character; a \\u not followed by four hex
	 * digits is kept as it is.
	 */
	public static String decodeSlashU(String s) {
		if (s == null || s.indexOf("\\u") < 0) {
			return s;
		}
		StringBuilder b = new StringBuilder(s.length());
		int i = 0;
		while (i < s.length()) {
			char c = s.charAt(i);
			if (c == '\\' && i + 6 <= s.length() && s.charAt(i + 1) == 'u' && isHex(s, i + 2, i + 6)) {
				b.append((char) Integer.parseInt(s.substring(i + 2, i + 6), 16));
				i += 6;
			} else {
				b.append(c);
				i++;
			}
		}
		return b.toString();
	}

	private static boolean isHex(String s, int from, int to) {
		if (to > s.length()) {
			return false;
		}
		for (int i = from; i < to; i++) {
			if (Character.digit(s.charAt(i), 16) < 0) {
				return false;
			}
		}
		return true;
	}
}
