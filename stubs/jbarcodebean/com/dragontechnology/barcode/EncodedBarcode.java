/*
 * Stand-in for the com.dragontechnology.barcode library (JBarcodeBean), which no registry serves.
 * Only the members this program calls; the symbols are made with zxing where it has a writer.
 */
package com.dragontechnology.barcode;

/** The bars and spaces of an encoded code with the label texts printed under them. */
public class EncodedBarcode {
    public final BarcodeElement[] elements;
    public final String leftText;
    public final String centerText;
    public final String rightText;

    public EncodedBarcode(BarcodeElement[] elements, String leftText, String centerText, String rightText) {
        this.elements = elements;
        this.leftText = leftText;
        this.centerText = centerText;
        this.rightText = rightText;
    }

    public EncodedBarcode(BarcodeElement[] elements, String text) {
        this(elements, "", text, "");
    }
}
