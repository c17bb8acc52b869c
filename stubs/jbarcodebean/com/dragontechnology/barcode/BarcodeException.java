/*
 * Stand-in for the com.dragontechnology.barcode library (JBarcodeBean), which no registry serves.
 * Only the members this program calls; the symbols are made with zxing where it has a writer.
 */
package com.dragontechnology.barcode;

public class BarcodeException extends Exception {
    public BarcodeException(String message) {
        super(message);
    }
}
