/*
 * Reads an "on-failure" element from SAX into a new OnFailure bean and hands the same bean to
 * CompositeTaskSAX through setCompositeTask. The matching start event sets retry before the base
 * class reads its own attributes. Every other event goes to CompositeTaskSAX.
 */
package com.alvator.chore.model;

public class OnFailureSAX extends CompositeTaskSAX {
    private String m_Tag;

    public OnFailureSAX() {
        this("on-failure");
    }

    public OnFailureSAX(String tag) {
        super();
        m_Tag = tag;
        setOnFailure(new OnFailure());
    }

    public String getTag() {
        return m_Tag;
    }

    protected void setOnFailure(OnFailure node) {
        m_OnFailure = node;
        setCompositeTask(node);
    }

    public Object getObject() {
        return m_OnFailure;
    }

    protected OnFailure m_OnFailure;

    protected void doStart(String name, org.xml.sax.Attributes atts) {
        if (!m_AttributesInitialized && name.equals(m_Tag)) {
            initAttributes(atts);
        } else {
            super.doStart(name, atts);
        }
    }

    protected void initAttributes(org.xml.sax.Attributes attributes) {

        String tmpAttr = attributes.getValue("retry");
        if (null != tmpAttr) {
            int tmpInt = 0;
            try {
                tmpInt = Integer.parseInt(tmpAttr);
            } catch (NumberFormatException e) {
                // For example, "3pt" is cut to "3" and becomes 60. A value like "abc" keeps 0 with
                // nothing logged, while "xpt" logs an error and keeps 0.
                if (tmpAttr.endsWith("pt")) {
                    tmpAttr = tmpAttr.substring(0, tmpAttr.length() - 2);
                    tmpAttr = tmpAttr.trim();
                    try {
                        tmpInt = Integer.parseInt(tmpAttr);
                        tmpInt = tmpInt * 20;
                    } catch (NumberFormatException e1) {
                        m_Log.error("Can't process Retry : " + attributes.getValue("retry"));
                    }
                }
            }
            // Retry is set only when the attribute is present, so an absent one leaves the default
            // 0.
            m_OnFailure.setRetry(tmpInt);
        }
        super.initAttributes(attributes);
    }

    protected void doEnd(String name) {
        super.doEnd(name);
    }

}
