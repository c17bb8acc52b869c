/*
 * Navigator variant that reports no page-total script support and writes nothing for the page list
 * or for render, so it adds no navigation files to the zip.
 */
package com.alvator.report2.html;

import java.io.IOException;
import java.util.zip.ZipOutputStream;

public class TreeHTMLNavigator extends HTMLNavigator {

    public TreeHTMLNavigator() {
    }

    @Override
    public boolean supportsPageTotalScripts() {
        return false;
    }

    @Override
    protected void genPageList(ZipOutputStream zos, int pageCount) {
        // do nothing
    }

    @Override
    public void render(ZipOutputStream output, int pageCount, TOCBuilder tb) throws IOException {
        // do nothing
    }

}
