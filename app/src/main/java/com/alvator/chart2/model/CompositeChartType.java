package com.alvator.chart2.model;

import com.alvator.jdom.Element;
import com.alvator.sax.IBean;

/**
 * Chart type for composite charts, holding an optional composite-chart UI and two flags.
 */
public class CompositeChartType extends ChartType implements IBean 
{

    public static boolean isHidden(String fieldName) { return false; }
    /** Open tag. */
    protected CompositeChartUi m_CompositeChartUi;

    /** Open tag method. @return Returns the composite-chart-ui. */
    public CompositeChartUi getCompositeChartUi() { return m_CompositeChartUi; }
    /** Open tag method. @param compositeChartUi The composite-chart-ui to set. */
    public void setCompositeChartUi(CompositeChartUi compositeChartUi) 
    { 
        m_CompositeChartUi = compositeChartUi; 
    }

    /** Open tag attribute. */
    protected boolean m_Inverted;

    /** Open tag attribute method. @return Returns the inverted. */
    public boolean isInverted() { return m_Inverted; }
    /** Open tag attribute method. @param inverted The inverted to set. */
    public void setInverted(boolean inverted) 
    { 
        m_Inverted = inverted; 
    }

    /** Open tag attribute. */
    protected boolean m_RetainKeyOrder;

    /** Open tag attribute method. @return Returns the retain-key-order. */
    public boolean isRetainKeyOrder() { return m_RetainKeyOrder; }
    /** Open tag attribute method. @param retainKeyOrder The retain-key-order to set. */
    public void setRetainKeyOrder(boolean retainKeyOrder) 
    { 
        m_RetainKeyOrder = retainKeyOrder; 
    }
    /**
     * Constructor.
     */
    public CompositeChartType() {
    }

    /*
     ** beginregion element
     */
    /* INDENT-OFF */
    /**
     * @return Returns the tag name.
     */
    public String getTagName() { 
        return "composite-chart-type"; 
    }
    /* INDENT-ON */
    /** 
     * Called after the tree of beans is constructed from session. 
     */
    public void loaded() 
    {
        super.loaded();
        if (m_CompositeChartUi != null) {
            m_CompositeChartUi.loaded();
        }
    }
    /** 
     * Disposes the composite chart UI bean.
     */
    public void dispose() 
    {
        if (m_CompositeChartUi != null) {
            if (m_CompositeChartUi != null) {
                m_CompositeChartUi.dispose();
            }
            m_CompositeChartUi = null;
        }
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
        // Booleans are stored as "Yes" or "No", the same spelling the SAX reader compares against.
        elem.setAttribute("inverted", m_Inverted ? "Yes" : "No"); 
        elem.setAttribute("retain-key-order", m_RetainKeyOrder ? "Yes" : "No"); 

        // This class's attributes are set before the base class copies its own.
        super.copyAttrs(elem); 
    }
    /* INDENT-OFF */


    /**
     * Make a shallow copy of the bean.
     * 
     * @return A new instance of the copied bean.
     */
    public Object shallowCopy() throws InstantiationException, IllegalAccessException {
        // The base copy creates the instance through reflection, so the cast holds for this class;
        // the UI child is not copied here.
        CompositeChartType newObj = (CompositeChartType)super.shallowCopy();
        newObj.m_Inverted = m_Inverted;
        newObj.m_RetainKeyOrder = m_RetainKeyOrder;
        return newObj;
    }

    /* INDENT-ON */
    /*
     ** endregion copy
     */

    /**
     * Construct with parent.
     */
    public CompositeChartType(IChart parent) 
    {
        // Registers this type with the parent chart while it is being built; a null parent throws
        // NullPointerException.
        parent.setChartType(this);
    }

    /**
     * Make a deep copy of this.
     */
    public CompositeChartType deepCopy() 
    {

        // Builds a plain CompositeChartType, so a subclass must override this to keep its own
        // type.
        CompositeChartType newObj = new CompositeChartType();
        copyInto(newObj);
        return newObj;
    }

    /**
     * Copy fields of this object to another object.
     */
    protected void copyInto(CompositeChartType newObj) 
    {
        // The base class fields are copied first, then this class's flags and a deep copy of the
        // UI.
        super.copyInto(newObj);
        newObj.m_Inverted = m_Inverted;
        newObj.m_RetainKeyOrder = m_RetainKeyOrder;
        if (m_CompositeChartUi != null) {
            newObj.m_CompositeChartUi = m_CompositeChartUi.deepCopy(); 
        }
    }
}
