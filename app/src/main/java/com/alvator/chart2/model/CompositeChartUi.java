package com.alvator.chart2.model;

import com.alvator.jdom.Element;
import com.alvator.sax.IBean;

/**
 * Adds no fields to CategoryUi; it exists so the element gets its own "composite-chart-ui" tag.
 */
public class CompositeChartUi extends CategoryUi implements IBean 
{

    public static boolean isHidden(String fieldName) { return false; }
    /**
     * Constructor.
     */
    public CompositeChartUi() {
    }

    /*
     ** beginregion element
     */
    /* INDENT-OFF */
    /**
     * @return Returns the tag name.
     */
    public String getTagName() { 
        return "composite-chart-ui"; 
    }
    /* INDENT-ON */
    /** 
     * Called after the tree of beans is constructed from session. 
     */
    public void loaded() 
    {
        // Everything is handled by CategoryUi; nothing is added here.
        super.loaded();
    }
    /** 
     * Nothing to release.
     */
    public void dispose() 
    {
    }
    /*
     ** endregion element
     */
    /*
     ** beginregion copy
     */
    /**
     * Copy all attributes in this bean to the JDOM element.
     * 
     * @param elem The JDOM element.
     */
    public void copyAttrs(Element elem) {
        super.copyAttrs(elem); 
    }
    /* INDENT-OFF */


    /**
     * Make a shallow copy of the bean.
     * 
     * @return A new instance of the copied bean.
     */
    public Object shallowCopy() throws InstantiationException, IllegalAccessException {
        return (CompositeChartUi) super.shallowCopy();
    }

    /* INDENT-ON */
    /*
     ** endregion copy
     */

    /**
     * Make a deep copy of this.
     */
    public CompositeChartUi deepCopy() 
    {

        // Builds a new instance so the copy keeps this class and not CategoryUi, while the base
        // copyInto fills the fields.
        CompositeChartUi newObj = new CompositeChartUi();
        copyInto(newObj);
        return newObj;
    }

    /**
     * Copy fields of this object to another object.
     */
    protected void copyInto(CompositeChartUi newObj) 
    {
        super.copyInto(newObj);
    }
}
