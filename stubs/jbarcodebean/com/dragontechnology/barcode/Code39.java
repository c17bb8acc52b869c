/*
 * Stand-in for the com.dragontechnology.barcode library (JBarcodeBean), which no registry serves.
 * Only the members this program calls; the symbols are made with zxing where it has a writer.
 */
package com.dragontechnology.barcode;

import com.google.zxing.oned.Code39Writer;

/** Code 39, wide elements three times the narrow; optional modulo-43 check character. */
public class Code39 extends ModuleStrategy {
    static final String CHARS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ-. $/+%";

    public int requiresChecksum() {
        return OPTIONAL_CHECKSUM;
    }

    protected String text(String text) {
        return text.toUpperCase();
    }

    protected boolean[] modules(String text, boolean checkDigit) throws BarcodeException {
        String t = text(text);
        if (checkDigit) {
            int sum = 0;
            for (char c : t.toCharArray()) {
                int v = CHARS.indexOf(c);
                if (v < 0) {
                    throw new BarcodeException("Invalid character: '" + c + "'");
                }
                sum += v;
            }
            t = t + CHARS.charAt(sum % 43);
        }
        return new Code39Writer().encode(t);
    }

    protected int writerWide() {
        return 2;
    }

    protected int wide() {
        return 3;
    }
}
