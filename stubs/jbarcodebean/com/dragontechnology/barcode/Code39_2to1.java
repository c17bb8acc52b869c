/*
 * Stand-in for the com.dragontechnology.barcode library (JBarcodeBean), which no registry serves.
 * Only the members this program calls; the symbols are made with zxing where it has a writer.
 */
package com.dragontechnology.barcode;

/** Code 39 with wide elements twice the narrow. */
public class Code39_2to1 extends Code39 {
    protected int wide() {
        return 2;
    }
}
