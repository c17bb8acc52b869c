/*
 * Stand-in for the com.dragontechnology.barcode library (JBarcodeBean), which no registry serves.
 * Only the members this program calls; the symbols are made with zxing where it has a writer.
 */
package com.dragontechnology.barcode;

/**
 * MSI Plessey: each digit is four bits, a 1 drawn as a wide bar and narrow space, a 0 as a narrow
 * bar and wide space (wide = 2); start "110", stop "1001"; the check digit is the modulo-10
 * (Luhn) digit.
 */
public class MSI extends ModuleStrategy {
    public int requiresChecksum() {
        return MANDATORY_CHECKSUM;
    }

    protected boolean[] modules(String text, boolean checkDigit) throws BarcodeException {
        String t = text;
        for (char c : t.toCharArray()) {
            if (c < '0' || c > '9') {
                throw new BarcodeException("Invalid character: '" + c + "'");
            }
        }
        if (checkDigit) {
            int sum = 0;
            boolean dbl = true;
            for (int i = t.length() - 1; i >= 0; i--) {
                int d = (t.charAt(i) - '0') * (dbl ? 2 : 1);
                sum += d > 9 ? d - 9 : d;
                dbl = !dbl;
            }
            t = t + ((10 - sum % 10) % 10);
        }
        StringBuilder b = new StringBuilder("110");
        for (char c : t.toCharArray()) {
            int d = c - '0';
            for (int bit = 3; bit >= 0; bit--) {
                b.append(((d >> bit) & 1) == 1 ? "110" : "100");
            }
        }
        b.append("1001");
        boolean[] m = new boolean[b.length()];
        for (int i = 0; i < m.length; i++) {
            m[i] = b.charAt(i) == '1';
        }
        return m;
    }
}
