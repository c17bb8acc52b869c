package com.alvator.report2.engine;

import com.alvator.report2.html.PlainHTMLGenerator;
import com.alvator.report2.html.XHTMLOutputter;

/**
 * Implementation of the PageListener interface for handling XHTML pages. The logic to handle the
 * page by page details are encapsulated in a PlainHTMLGenerator instances.
 * */
public class PlainXHTMLPageListener extends PlainHTMLPageListener {

    public PlainXHTMLPageListener(Result result_) {
        super(result_);
    }

    /**
         * Returns the generator to use for this page output, writing XHTML
         **/
        protected PlainHTMLGenerator getGenerator(PageSource ps_) {
            // The SkipHeaders parameter is not read here; the XHTML outputter is built without
            // that option.
            return new PlainHTMLGenerator(ps_.getLogicalReport(), new XHTMLOutputter());
        }

}
