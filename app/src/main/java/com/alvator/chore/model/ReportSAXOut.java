/*
 * Writes a Report as a single element, using the identifier writer's attributes and child hooks
 * and adding nothing of its own. No text is written between the children and the end tag. One
 * output overload takes the element name from the bean and the other from the caller, so a parent
 * can write a Report under any tag.
 */
package com.alvator.chore.model;

import com.alvator.sax.IBean;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

public class ReportSAXOut extends IdentifierSAXOut {

    public String getTagName() {

        return "report";

    }


    public void output(
        ISAXOut out,
        IBean _bean
    ) {

        Report bean = (Report) _bean;
        AttributesImpl attrs = new AttributesImpl();

        buildAttributes(bean, attrs);

        out.startElement(bean.getTagName(), attrs);
        outputChild(out, bean);
        outputChildren(out, bean);
        out.endElement(bean.getTagName());

    }


    /**
     * RenderReportSAXOut reaches this form through out.output with the name "report".
     */
    public void output(
        ISAXOut out,
        IBean _bean,
        String tag
        ) {

        Report bean = (Report) _bean;
        AttributesImpl attrs = new AttributesImpl();

        buildAttributes(bean, attrs);

        out.startElement(tag, attrs);
        outputChild(out, bean);
        outputChildren(out, bean);
        out.endElement(tag);

    }


    public void buildAttributes(
        Report bean,
        AttributesImpl attrs
    ) {

        super.buildAttributes(bean, attrs);

    }


    public void outputChild(
        ISAXOut out,
        Report bean
    ) {

        super.outputChild(out, bean);

    }


    public void outputChildren(
        ISAXOut out,
        Report bean
    ) {

        super.outputChildren(out, bean);

    }


}
