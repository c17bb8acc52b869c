/*
 * Reads a "parallel" element from SAX into a new Parallel bean and hands the bean to
 * CompositeTaskSAX through setCompositeTask. The matching start event copies thread-count before
 * the base class reads the remaining attributes.
 */
package com.alvator.chore.model;

public class ParallelSAX extends CompositeTaskSAX {
    private String m_Tag;

    public ParallelSAX() {
        this("parallel");
    }

    public ParallelSAX(String tag) {
        super();
        m_Tag = tag;
        setParallel(new Parallel());
    }

    public String getTag() {
        return m_Tag;
    }

    protected void setParallel(Parallel node) {
        m_Parallel = node;
        setCompositeTask(node);
    }

    public Object getObject() {
        return m_Parallel;
    }

    protected Parallel m_Parallel;

    protected void doStart(String name, org.xml.sax.Attributes atts) {
        // Attributes are read only for a start event with this tag while m_AttributesInitialized
        // is false; all other events go to CompositeTaskSAX.
        if (!m_AttributesInitialized && name.equals(m_Tag)) {
            initAttributes(atts);
        } else {
            super.doStart(name, atts);
        }
    }

    protected void initAttributes(org.xml.sax.Attributes attributes) {

        // The value is stored unparsed, and an absent attribute stores null.
        String tmpAttr = attributes.getValue("thread-count");
        m_Parallel.setThreadCount(tmpAttr);

        super.initAttributes(attributes);
    }

    protected void doEnd(String name) {
        super.doEnd(name);
    }

}
