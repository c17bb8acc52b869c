package com.alvator.barcode.strategy;

/**
 * Encodes a 12-digit UPC-A code (number system, ten data digits, check digit): the bars are those
 * of the EAN-13 code with a leading 0.
 */
public class UPCA extends EAN13 {

    protected int getCodeLength() {
        return 12;
    }

    protected String toEAN13(String contents) {
        return "0" + contents;
    }

    protected String getLeftLabel(String contents) {
        return contents.substring(0, 1);
    }

    protected String getCenterLabel(String contents) {
        return contents.substring(1, 11);
    }

    protected String getRightLabel(String contents) {
        return contents.substring(11, 12);
    }
}
