package com.alvator.opc.doc;

import java.util.ResourceBundle;

/**
 * Internationalization API.
 */
public class I18N {

    /** Resource bundle */
    public static final ResourceBundle DOCX = ResourceBundle.getBundle("i18n/docx");
}
