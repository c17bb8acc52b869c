/*
 * Stand-in for the com.dragontechnology.barcode library (JBarcodeBean), which no registry serves.
 * Only the members this program calls; the symbols are made with zxing where it has a writer.
 */
package com.dragontechnology.barcode;

/** Interleaved 2 of 5 with wide elements twice the narrow. */
public class Interleaved25_2to1 extends Interleaved25 {
    protected int wide() {
        return 2;
    }
}
