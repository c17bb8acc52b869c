package com.alvator.barcode.strategy;

import com.dragontechnology.barcode.BarcodeElement;
import com.dragontechnology.barcode.BarcodeException;
import com.dragontechnology.barcode.BarcodeStrategy;
import com.dragontechnology.barcode.EncodedBarcode;
import com.alvator.arch.ElxLoggerJ;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Encodes a 13-digit EAN-13 code (12 data digits and a check digit). The first digit is carried
 * by the odd/even parity pattern of the six left-hand digits; the right-hand six use the R set.
 */
public class EAN13 implements BarcodeStrategy, Serializable {

    public int requiresChecksum() {
        return 1;
    }

    /**
     * Accepts one digit less than the code length and appends the check digit, or the full length
     * and verifies the last digit; any other length throws.
     */
    protected String augmentWithChecksum(String contents) throws BarcodeException {
        int length = contents.length();
        int codeLength = getCodeLength();
        if (length == codeLength - 1) {
            return contents + checksum(contents);
        } else if (length == codeLength) {
            int checksum = checksum(contents);
            int checkDigit = contents.charAt(length - 1) - '0';
            if (checksum != checkDigit) {
                m_Log.warn("Invalid check digit: " + checkDigit);
                throw new BarcodeException("Invalid check digit: " + checkDigit);
            }
            return contents;
        }
        m_Log.warn("Invalid length: " + length);
        throw new BarcodeException("Invalid length: " + length);
    }

    /**
     * The check digit over the data digits (all but the last position): weights 3 and 1 from the
     * rightmost data digit leftwards.
     */
    public int checksum(String contents) throws BarcodeException {
        int product = 0;
        boolean three = true;
        for (int i = getCodeLength() - 2; i >= 0; i--) {
            char c = contents.charAt(i);
            if (c < '0' || c > '9') {
                m_Log.warn("Invalid character: '" + c + "'");
                throw new BarcodeException("Invalid character: '" + c + "'");
            }
            product += (c - '0') * (three ? 3 : 1);
            three = !three;
        }
        int trunc = product % 10;
        return (trunc == 0) ? 0 : 10 - trunc;
    }

    protected int getCodeLength() {
        return 13;
    }

    protected byte getMarginWidth() {
        return 11;
    }

    /**
     * With checkDigit false the input must already hold its check digit, which is used as given.
     */
    public EncodedBarcode encode(String contents, boolean checkDigit) throws BarcodeException {
        if (checkDigit) {
            contents = augmentWithChecksum(contents);
        }
        if (contents.length() != getCodeLength()) {
            m_Log.warn("Invalid length: " + contents.length());
            throw new BarcodeException("Invalid length: " + contents.length());
        }
        for (char c : contents.toCharArray()) {
            if (c < '0' || c > '9') {
                throw new BarcodeException("Invalid character: '" + c + "'");
            }
        }
        String ean = toEAN13(contents);
        String parity = PARITY[ean.charAt(0) - '0'];
        StringBuilder b = new StringBuilder("101");
        for (int i = 1; i <= 6; i++) {
            int digit = ean.charAt(i) - '0';
            b.append(parity.charAt(i - 1) == 'E' ? LEFT_EVEN[digit] : LEFT_ODD[digit]);
        }
        b.append("01010");
        for (int i = 7; i <= 12; i++) {
            b.append(RIGHT[ean.charAt(i) - '0']);
        }
        b.append("101");
        List<BarcodeElement> l = new ArrayList<BarcodeElement>();
        l.add(be(getMarginWidth(), false));
        for (BarcodeElement e : elements(b.toString())) {
            l.add(e);
        }
        l.add(be(getMarginWidth(), false));
        return new EncodedBarcode(l.toArray(new BarcodeElement[0]),
            getLeftLabel(contents), getCenterLabel(contents), getRightLabel(contents));
    }

    /** The 13 digits drawn for contents. */
    protected String toEAN13(String contents) {
        return contents;
    }

    protected String getLeftLabel(String contents) {
        return contents.substring(0, 1);
    }

    protected String getCenterLabel(String contents) {
        return contents.substring(1);
    }

    protected String getRightLabel(String contents) {
        return "";
    }

    /**
     * Converts a module string into runs of equal colour, for example "101" gives three one-wide
     * elements and "0011" gives two two-wide elements.
     */
    protected BarcodeElement[] elements(String profile) {
        List<BarcodeElement> l = new ArrayList<BarcodeElement>();
        BarcodeElement e = null;
        for (int i = 0; i < profile.length(); ++i) {
            boolean bar = profile.charAt(i) == '1';
            if (e != null && bar == e.bar) {
                ++e.width;
            } else {
                e = be((byte) 1, bar);
                l.add(e);
            }
        }
        return l.toArray(new BarcodeElement[0]);
    }

    protected BarcodeElement be(byte width, boolean isBar) {
        BarcodeElement e = new BarcodeElement();
        e.width = width;
        e.bar = isBar;
        return e;
    }

    /** Parity of the six left digits by the first digit: O = odd (L set), E = even (G set). */
    static public final String[] PARITY = { "OOOOOO", "OOEOEE", "OOEEOE", "OOEEEO", "OEOOEE", "OEEOOE", "OEEEOO", "OEOEOE", "OEOEEO", "OEEOEO" };

    static public final String[] LEFT_ODD = UPCE.LEFT_ODD;

    static public final String[] LEFT_EVEN = UPCE.LEFT_EVEN;

    static public final String[] RIGHT = { "1110010", "1100110", "1101100", "1000010", "1011100", "1001110", "1010000", "1000100", "1001000", "1110100" };

    private static ElxLoggerJ m_Log = ElxLoggerJ.getLogger(EAN13.class);
}
