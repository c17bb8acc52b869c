/*
 * A zipped XHTML pipeline with the .xhtml.zip extension. Unlike XHTMLPipeline, it uses
 * XHTMLPageListener, so paging and tree colour settings apply.
 */
package com.alvator.report2.engine;

import com.alvator.arch.MimeType;
import com.alvator.arch.MimeTypes;

public class XHTMLZipPipeline extends HTMLZipPipeline
{
    public XHTMLZipPipeline()
    {
        initFeature("DefaultFileExtension", ".xhtml.zip");
    }

    public PageListener getPageListener(Result result)
    {
        return new XHTMLPageListener(result);
    }

    public MimeType getMimeType()
    {
        return MIME_TYPE;
    }

    public static final MimeType MIME_TYPE = MimeTypes.XHTML_ZIP();
}
