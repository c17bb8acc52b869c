/*
 * Stand-in for the com.dragontechnology.barcode library (JBarcodeBean), which no registry serves.
 * Only the members this program calls; the symbols are made with zxing where it has a writer.
 */
package com.dragontechnology.barcode;

/** A symbology: how a text becomes bars. */
public interface BarcodeStrategy {
    int NO_CHECKSUM = 0;
    int MANDATORY_CHECKSUM = 1;
    int OPTIONAL_CHECKSUM = 2;

    /** NO_CHECKSUM, MANDATORY_CHECKSUM or OPTIONAL_CHECKSUM. */
    int requiresChecksum();

    EncodedBarcode encode(String text, boolean checkDigit) throws BarcodeException;
}
