/*
 * Stand-in for the com.dragontechnology.barcode library (JBarcodeBean), which no registry serves.
 * Only the members this program calls; the symbols are made with zxing where it has a writer.
 */
package com.dragontechnology.barcode;

import com.google.zxing.oned.ITFWriter;

/**
 * Interleaved 2 of 5 with wide elements three times the narrow; an odd number of digits gets a
 * leading 0, the optional check digit is the modulo-10 digit with weights 3 and 1.
 */
public class Interleaved25 extends ModuleStrategy {
    public int requiresChecksum() {
        return OPTIONAL_CHECKSUM;
    }

    protected boolean[] modules(String text, boolean checkDigit) throws BarcodeException {
        String t = text;
        for (char c : t.toCharArray()) {
            if (c < '0' || c > '9') {
                throw new BarcodeException("Invalid character: '" + c + "'");
            }
        }
        if (checkDigit) {
            int sum = 0;
            boolean three = true;
            for (int i = t.length() - 1; i >= 0; i--) {
                sum += (t.charAt(i) - '0') * (three ? 3 : 1);
                three = !three;
            }
            t = t + ((10 - sum % 10) % 10);
        }
        if (t.length() % 2 != 0) {
            t = "0" + t;
        }
        return new ITFWriter().encode(t);
    }

    protected int writerWide() {
        return 3;
    }
}
