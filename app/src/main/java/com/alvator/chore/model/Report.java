/*
 * Report adds no state to Identifier. It gives the element name "report" and returns a Report from
 * deepCopy, and it passes loading and copying on to the base.
 */
package com.alvator.chore.model;

import com.alvator.jdom.Element;
import com.alvator.sax.IBean;

public class Report
    extends    Identifier
    implements IBean
{

// Operations

    /**
     * <code>getTagName</code>
     *
     *
     * @return Value.
     */
    public String getTagName() {
        return "report";
    }


    public void loaded() {

        super.loaded();

    }


    /**
     * Report holds nothing of its own to release.
     */
    public void dispose() {

    }


    public void copyAttrs(Element element) {

        super.copyAttrs(element);

    }


    /**
     * <code>shallowCopy</code>
     *
     * @exception InstantiationException
     * @exception IllegalAccessException
     * @return Object
     */
    public Object shallowCopy()
        throws InstantiationException, IllegalAccessException
    {

        return (Report) super.shallowCopy();

    }


    public static boolean isHidden(String name) {

        return false;

    }


    public Report deepCopy() {

        // The copy is built with new, so it is always a plain Report; copyInto fills in the
        // inherited state.
        Report copy = new Report();
        copyInto(copy);

        return copy;

    }


// Implementation

    protected void copyInto(Report copy) {

        super.copyInto(copy);

    }

}
