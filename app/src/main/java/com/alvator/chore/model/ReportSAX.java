/*
 * Parses a Report element. The first start of its own tag passes the attributes to the identifier
 * parser, and everything else, including nested elements and end events, is left to the base.
 */
package com.alvator.chore.model;

import org.xml.sax.Attributes;

public class ReportSAX
    extends    IdentifierSAX
{

// Constructors/Finalizer

    public ReportSAX() {

        this("report");

    }


    public ReportSAX(
        String tag
    ) {

        m_Tag = tag;
        // setReport also registers the object with the base as its identifier, so fields parsed by
        // the base land on the object that getObject returns.
        setReport(new Report());

    }


// Accessors/Mutators

    public String getTag() {

        return m_Tag;

    }


// Overrides

    protected void setReport(Report identifier) {

        m_Report = identifier;
        setIdentifier(identifier);

    }


    public Object getObject() {

        return m_Report;

    }


    protected void doStart(
        String localName,
        Attributes attributes
    ) {

        // Once attributes are read, a later element with the same tag name goes to the base
        // instead.
        if (!m_AttributesInitialized) {
            if (localName.equals(m_Tag)) {
                initAttributes(attributes);
                return;
            }
        }
        super.doStart(
            localName,
            attributes);

    }


    protected void initAttributes(Attributes attributes) {

        super.initAttributes(attributes);

    }


    protected void doEnd(
        String localName
    ) {

        super.doEnd(localName);

    }


// Data Members

    protected Report m_Report;

    private String m_Tag;

}
