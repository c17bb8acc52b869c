package com.alvator.report2.logical;

/**
 * Creates a simple tree structure of pages
 *
 */
public class TreeLogicalRenderer extends LogicalRenderer
{
    /**
     * Disabled.
     */
    protected void renderPageHeader()
    {
    }

    /**
     * Disabled.
     */
    protected void renderPageFooter()
    {
    }
}
