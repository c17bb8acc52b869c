/*
 * Holds the data-grid UI settings: the inherited AbstractUi settings plus one Value child. loaded
 * and deepCopy handle the base part first and then the Value, and init replaces the Value with a
 * new default one.
 */
package com.alvator.chart2.model;

import com.alvator.jdom.Element;
import com.alvator.sax.IBean;

public class DataGridUi extends AbstractUi implements IBean{
    public static boolean isHidden(String propertyName) {
        return false;
    }
    public DataGridUi() {}
    public String getTagName() { return "data-grid-ui"; }
    public void loaded() {
        super.loaded();
        if (m_Value != null) {
            m_Value.loaded();
        }
    }
    public void dispose() {
        if (m_Value != null) {
            if (m_Value != null) {
                m_Value.dispose();
            }
            m_Value= null;
        }
    }
    public void copyAttrs(Element elem) {
        super.copyAttrs(elem);
    }

    public Object shallowCopy() throws InstantiationException, IllegalAccessException {
        return (DataGridUi) super.shallowCopy();
    }

    /**
     * Runs the base setup, then always installs a new Value, discarding any Value set before the
     * call.
     */
    @Override
    public void init() {
        super.init();
        m_Value= new Value();
    }
    
    /**
     * Element: Value
     */
    public Value getValue() {
        return m_Value;
    }
    /**
     * Element: Value
     */
    public void setValue(Value value) {
        this.m_Value= value;
    }
    protected Value m_Value;

    public DataGridUi deepCopy() {
        DataGridUi target= new DataGridUi();
        copyInto(target);
        return target;
    }

    protected void copyInto(DataGridUi target) {

        super.copyInto(target);

        // A null Value stays null on the copy; otherwise the copy gets its own Value, so edits to
        // it don't reach the original.
        if (m_Value != null) {
            target.m_Value= m_Value.deepCopy();
        }
    }
}
