/*
 * An HTML pipeline for plain XHTML output with the .xhtml extension and the XHTML MIME type, using
 * a PlainXHTMLPageListener.
 */
package com.alvator.report2.engine;

import com.alvator.arch.MimeType;
import com.alvator.arch.MimeTypes;

public class XHTMLPipeline extends HTMLPipeline
{
    public XHTMLPipeline()
    {
        initFeature("DefaultFileExtension", ".xhtml");
    }

    public MimeType getMimeType()
    {
        return MimeTypes.XHTML();
    }

    public PageListener getPageListener(Result result)
    {
        return new PlainXHTMLPageListener(result);
    }
}
