/*
 * Builds java.util.Locale objects from a language, a country and an optional variant through
 * instance methods, not static ones.
 */
package com.alvator.report2.data.util;

import java.util.Locale;

public class LocaleEx {
	public Locale locale(String language, String country) {
		return new Locale(language, country);
	}

	public Locale locale(String language, String country, String variant) {
		return new Locale(language, country, variant);
	}

}
