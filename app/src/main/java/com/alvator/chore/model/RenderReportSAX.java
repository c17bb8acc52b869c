/*
 * Builds a RenderReport from SAX events. The first start of its own tag reads the attributes, and
 * a nested report or target element gets its own delegate parser. When that element ends, the
 * finished object is taken from the delegate and stored on the render report, while other elements
 * go to the task parser.
 */
package com.alvator.chore.model;

import org.xml.sax.Attributes;

public class RenderReportSAX
    extends    TaskSAX
{

// Constructors/Finalizer

    public RenderReportSAX() {

        this("render-report");

    }


    public RenderReportSAX(
        String tag
    ) {

        m_Tag = tag;
        // Registering through setRenderReport also hands the object to the base as its task, so
        // attributes and children handled by the base land on the same instance.
        setRenderReport(new RenderReport());

    }


// Accessors/Mutators

    public String getTag() {

        return m_Tag;

    }


// Overrides

    protected void setRenderReport(RenderReport task) {

        m_RenderReport = task;
        setTask(task);

    }


    public Object getObject() {

        return m_RenderReport;

    }


    protected void doStart(
        String localName,
        Attributes attributes
    ) {

        // Only the first matching tag reads attributes; once they are read, a nested element with
        // the same name is treated like any other child.
        if (!m_AttributesInitialized) {
            if (localName.equals(m_Tag)) {
                initAttributes(attributes);
                return;
            }
        }

        if (localName.equals("report")) {
            m_Delegate = new ReportSAX("report");
        }
        else
        if (localName.equals("target")) {
            m_Delegate = new TargetSAX("target");
        }
        else
        {
            super.doStart(
                localName,
                attributes);
        }

    }


    protected void initAttributes(Attributes attributes) {

        super.initAttributes(attributes);

    }


    protected void doEnd(
        String localName
    ) {

        // The cast assumes m_Delegate is still the ReportSAX created in doStart for this element;
        // the target branch assumes the same of TargetSAX.
        if (localName.equals("report")) {
            m_RenderReport.setReport(
                (Report) m_Delegate.getObject());
        }
        else
        if (localName.equals("target")) {
            m_RenderReport.setTarget(
                (Target) m_Delegate.getObject());
        }
        else
        {
            super.doEnd(localName);
        }

    }


// Data Members

    protected RenderReport m_RenderReport;

    private String m_Tag;

}
