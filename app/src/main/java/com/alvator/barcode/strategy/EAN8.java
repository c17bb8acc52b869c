/*
 * Encodes EAN-8 by reusing EAN-13's check-digit, run-length and margin logic, overriding only the
 * code length, the margin width and the bar layout, which has no parity pattern.
 */
package com.alvator.barcode.strategy;

import com.dragontechnology.barcode.BarcodeElement;
import com.dragontechnology.barcode.BarcodeException;
import com.dragontechnology.barcode.EncodedBarcode;

import java.util.ArrayList;
import java.util.List;

/**
 * Encodes an 8-digit EAN-8 code (7 data digits and a check digit): four left digits in the L
 * set, four right digits in the R set, no parity pattern.
 */
public class EAN8 extends EAN13 {

    /**
     * The inherited checksum reads positions 6 down to 0. For "1234567" the weighted sum is
     * 7*3+6+5*3+4+3*3+2+1*3 = 60, so the check digit is 0 and the code is "12345670".
     */
    protected int getCodeLength() {
        return 8;
    }

    protected byte getMarginWidth() {
        return 7;
    }

    public EncodedBarcode encode(String contents, boolean checkDigit) throws BarcodeException {
        if (checkDigit) {
            contents = augmentWithChecksum(contents);
        }
        if (contents.length() != getCodeLength()) {
            throw new BarcodeException("Invalid length: " + contents.length());
        }
        for (char c : contents.toCharArray()) {
            if (c < '0' || c > '9') {
                throw new BarcodeException("Invalid character: '" + c + "'");
            }
        }
        // The profile is 67 modules: a 3-module guard, four 7-module L digits, a 5-module centre
        // guard, four 7-module R digits and a 3-module guard.
        StringBuilder b = new StringBuilder("101");
        for (int i = 0; i < 4; i++) {
            b.append(LEFT_ODD[contents.charAt(i) - '0']);
        }
        b.append("01010");
        for (int i = 4; i < 8; i++) {
            b.append(RIGHT[contents.charAt(i) - '0']);
        }
        b.append("101");
        List<BarcodeElement> l = new ArrayList<BarcodeElement>();
        l.add(be(getMarginWidth(), false));
        for (BarcodeElement e : elements(b.toString())) {
            l.add(e);
        }
        l.add(be(getMarginWidth(), false));
        // All eight digits go in the centre label, with empty left and right labels.
        return new EncodedBarcode(l.toArray(new BarcodeElement[0]), "", contents, "");
    }
}
