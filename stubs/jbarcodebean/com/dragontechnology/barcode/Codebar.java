/*
 * Stand-in for the com.dragontechnology.barcode library (JBarcodeBean), which no registry serves.
 * Only the members this program calls; the symbols are made with zxing where it has a writer.
 */
package com.dragontechnology.barcode;

import com.google.zxing.oned.CodaBarWriter;

/** Codabar (start and stop A where the text has none); no check character. */
public class Codebar extends ModuleStrategy {
    public int requiresChecksum() {
        return NO_CHECKSUM;
    }

    protected boolean[] modules(String text, boolean checkDigit) {
        return new CodaBarWriter().encode(text);
    }
}
