/*
 * Loads the i18n/navigation resource bundle once, at class initialization.
 */
package com.alvator.report2.html;

import java.util.ResourceBundle;

public class I18N {
	public static final ResourceBundle NAVIGATION = ResourceBundle.getBundle("i18n/navigation");
}
