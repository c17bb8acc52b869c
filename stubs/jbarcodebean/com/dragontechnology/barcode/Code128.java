/*
 * Stand-in for the com.dragontechnology.barcode library (JBarcodeBean), which no registry serves.
 * Only the members this program calls; the symbols are made with zxing where it has a writer.
 */
package com.dragontechnology.barcode;

import com.google.zxing.oned.Code128Writer;

/** Code 128; its modulo-103 check character is always part of the symbol. */
public class Code128 extends ModuleStrategy {
    public int requiresChecksum() {
        return MANDATORY_CHECKSUM;
    }

    protected boolean[] modules(String text, boolean checkDigit) {
        return new Code128Writer().encode(text);
    }
}
