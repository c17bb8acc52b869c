/*
 * Navigator variant that inherits the base navigation behaviour but names its file spec
 * xhtml-files.xml and gives both contents and HTML files the .xhtml extension. It also reports no
 * page-total script support.
 */
package com.alvator.report2.html;

public class XHTMLNavigator extends HTMLNavigator {

    public XHTMLNavigator() {
    }

    @Override
    public boolean supportsPageTotalScripts() {
        return false;
    }

    /*
     * (non-Javadoc)
     * @see com.alvator.report2.html.HTMLNavigator#getFilesSpecName()
     */
    @Override
    protected String getFilesSpecName() {
        return "xhtml-files.xml";
    }

    /*
     * (non-Javadoc)
     * @see com.alvator.report2.html.HTMLNavigator#getContentsExtension()
     */
    @Override
    protected String getContentsExtension() {
        return ".xhtml";
    }

    /*
     * (non-Javadoc)
     * @see com.alvator.report2.html.HTMLNavigator#getHTMLExtension()
     */
    @Override
    protected String getHTMLExtension() {
        return ".xhtml";
    }

}
