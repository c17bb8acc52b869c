/*
 * Stand-in for the com.dragontechnology.barcode library (JBarcodeBean), which no registry serves.
 * Only the members this program calls; the symbols are made with zxing where it has a writer.
 */
package com.dragontechnology.barcode;

import java.util.ArrayList;
import java.util.List;

/**
 * A strategy whose symbol comes as a row of modules (true = bar); runs of modules become
 * elements, a run of the writer's wide width being redrawn at this strategy's wide ratio.
 */
abstract class ModuleStrategy implements BarcodeStrategy {
    /** The modules of text, checked or not. */
    protected abstract boolean[] modules(String text, boolean checkDigit) throws BarcodeException;

    /** The width (in modules) the writer gives a wide element; 0 where widths stay as written. */
    protected int writerWide() {
        return 0;
    }

    /** The wide width drawn. */
    protected int wide() {
        return writerWide();
    }

    protected String label(String text, boolean checkDigit) {
        return text;
    }

    public EncodedBarcode encode(String text, boolean checkDigit) throws BarcodeException {
        boolean[] modules;
        try {
            modules = modules(text, checkDigit);
        } catch (IllegalArgumentException e) {
            throw new BarcodeException(e.getMessage());
        }
        List<BarcodeElement> list = new ArrayList<BarcodeElement>();
        list.add(element(10, false));
        int i = 0;
        while (i < modules.length) {
            int j = i;
            while (j < modules.length && modules[j] == modules[i]) {
                j++;
            }
            int width = j - i;
            if (writerWide() > 0 && width == writerWide()) {
                width = wide();
            }
            list.add(element(width, modules[i]));
            i = j;
        }
        list.add(element(10, false));
        return new EncodedBarcode(list.toArray(new BarcodeElement[0]), label(text, checkDigit));
    }

    static BarcodeElement element(int width, boolean bar) {
        BarcodeElement e = new BarcodeElement();
        e.width = (byte) width;
        e.bar = bar;
        return e;
    }
}
