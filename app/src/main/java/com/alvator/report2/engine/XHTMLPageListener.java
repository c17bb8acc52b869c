/*
 * Page listener that sets up the HTML generator with XHTML output and XHTML navigation. The
 * generator's background div and optional tree row colours are taken from the page source's render
 * details.
 */
package com.alvator.report2.engine;

import com.alvator.report2.html.HTMLGenerator;
import com.alvator.report2.html.XHTMLNavigator;
import com.alvator.report2.html.XHTMLOutputter;
import com.alvator.report2.raw.model.RenderDetails;

public class XHTMLPageListener extends HTMLPageListener
{
    public XHTMLPageListener(Result result)
    {
        super(result);
    }

    protected HTMLGenerator getGenerator(PageSource pageSource)
    {
        RenderDetails renderDetails = pageSource.getRenderDetails();
        // Only the exact value "Yes" turns on the background div. A missing value or any other
        // text such as "yes" leaves it off.
        boolean paged = "Yes".equals(renderDetails.getParameterValue("Paged"));

        HTMLGenerator hg = new HTMLGenerator(pageSource.getLogicalReport(), new XHTMLOutputter(),
                new XHTMLNavigator());

        hg.setBackgroundDiv(paged);

        if (renderDetails.isSet("Tree")) {
            String highlight = renderDetails.getParameterValue("TreeHighlightColor");
            String normal = renderDetails.getParameterValue("TreeNormalColor");
            // Both colours must be present; if either is missing, setBackground is not called.
            if (highlight != null && normal != null) {
                hg.setBackground(highlight, normal);
            }
        }

        return hg;
    }
}
