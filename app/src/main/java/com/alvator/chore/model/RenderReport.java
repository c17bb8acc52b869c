/*
 * Holds a report task that owns one Report and one Target, both created along with the object, so
 * a new instance never has null children. Lifecycle calls pass through to the children: loaded and
 * dispose reach them, and deepCopy builds a fresh instance and then replaces its children with
 * deep copies of this one's.
 */
package com.alvator.chore.model;

import com.alvator.jdom.Element;
import com.alvator.sax.IBean;

public class RenderReport
    extends    Task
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
        return "render-report";
    }


    public void loaded() {

        // The base task state is marked loaded before the children, and each child is reached only
        // if present.
        super.loaded();
        if (m_Report != null) {
            m_Report.loaded();
        }
        if (m_Target != null) {
            m_Target.loaded();
        }

    }


    /**
     * After this, getReport and getTarget return null until new children are set.
     */
    public void dispose() {

        if (m_Report != null) {
            if (m_Report != null) {
                m_Report.dispose();
            }
            m_Report = null;
        }
        if (m_Target != null) {
            if (m_Target != null) {
                m_Target.dispose();
            }
            m_Target = null;
        }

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

        // Adds nothing to the base copy; the cast only checks the type.
        return (RenderReport) super.shallowCopy();

    }


    public static boolean isHidden(String name) {

        return false;

    }


    /**
     * <code>getTypeName</code>
     *
     *
     * @return Value.
     */
    public String getTypeName() {

        return "RenderReport";

    }


    public Report getReport() {

        return m_Report;

    }


    public void setReport(Report _report) {

        m_Report = _report;

    }


    public Target getTarget() {

        return m_Target;

    }


    public void setTarget(Target _target) {

        m_Target = _target;

    }


    public RenderReport deepCopy() {

        // The new instance already holds default Report and Target objects. copyInto overwrites
        // them only where this instance's children are non-null, so copying a disposed instance
        // gives a copy with defaults rather than nulls.
        RenderReport copy = new RenderReport();
        copyInto(copy);

        return copy;

    }


// Implementation

    protected void copyInto(RenderReport copy) {

        super.copyInto(copy);

        // Copy report
        if (m_Report != null) {
            copy.m_Report =
                m_Report.deepCopy();
        }

        // Copy target
        if (m_Target != null) {
            copy.m_Target =
                m_Target.deepCopy();
        }

    }


    /**
     * Eager defaults keep the getters non-null for fresh objects, and for parsed objects whose XML
     * has no report or target element, since RenderReportSAX starts from new RenderReport().
     */
    protected Report m_Report = new Report();
    protected Target m_Target = new Target();

}
