/*
 * Stand-in for the com.dragontechnology.barcode library (JBarcodeBean), which no registry serves.
 * Only the members this program calls; the symbols are made with zxing where it has a writer.
 */
package com.dragontechnology.barcode;

/** One bar or space of a barcode, its width in narrow modules. */
public class BarcodeElement {
    public byte width;
    public boolean bar;
}
