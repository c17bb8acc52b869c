/*
 * Stand-in for the com.dragontechnology.barcode library (JBarcodeBean), which no registry serves.
 * Only the members this program calls; the symbols are made with zxing where it has a writer.
 */
package com.dragontechnology.barcode;

/** Code 39 carrying full ASCII (lower case and symbols as two-character sequences). */
public class ExtendedCode39 extends Code39 {
    public int requiresChecksum() {
        return NO_CHECKSUM;
    }

    protected String text(String text) {
        return text;
    }
}
