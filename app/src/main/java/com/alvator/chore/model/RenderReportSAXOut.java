/*
 * Writes a RenderReport as an element whose attributes come from the task writer and whose
 * children are the task's own, then the report, then the target. No text of its own is written.
 * The two output overloads differ only in where the element name comes from.
 */
package com.alvator.chore.model;

import com.alvator.sax.IBean;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

public class RenderReportSAXOut extends TaskSAXOut {

    public String getTagName() {

        return "render-report";

    }


    public void output(
        ISAXOut out,
        IBean _bean
    ) {

        RenderReport bean = (RenderReport) _bean;
        AttributesImpl attrs = new AttributesImpl();

        buildAttributes(bean, attrs);

        out.startElement(bean.getTagName(), attrs);
        outputChild(out, bean);
        outputChildren(out, bean);
        out.endElement(bean.getTagName());

    }


    public void output(
        ISAXOut out,
        IBean _bean,
        String tag
        ) {

        RenderReport bean = (RenderReport) _bean;
        AttributesImpl attrs = new AttributesImpl();

        buildAttributes(bean, attrs);

        out.startElement(tag, attrs);
        outputChild(out, bean);
        outputChildren(out, bean);
        out.endElement(tag);

    }


    public void buildAttributes(
        RenderReport bean,
        AttributesImpl attrs
    ) {

        super.buildAttributes(bean, attrs);

    }


    public void outputChild(
        ISAXOut out,
        RenderReport bean
    ) {

        // Report and target are written under the fixed names "report" and "target", the same
        // names RenderReportSAX matches when reading.
        super.outputChild(out, bean);
        out.output(bean.getReport(), "report");
        out.output(bean.getTarget(), "target");

    }


    public void outputChildren(
        ISAXOut out,
        RenderReport bean
    ) {

        super.outputChildren(out, bean);

    }


}
