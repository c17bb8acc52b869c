/*
 * Fills one column of a row from an XPath evaluated against a JDOM element, then passes the row to
 * the next column processor or, after the last, to the IProcessor as a finished record. Multiple
 * matches are joined with the column's Merge separator. Under GROUP, each matched element starts
 * its own pass down the rest of the chain, so one source element can yield several records. The
 * same data array is filled in place along the chain.
 */
package com.alvator.data2.datasource.xml;

import com.alvator.data2.DataType;
import com.alvator.data2.PushContext;
import com.alvator.jaxen.JaxenException;
import com.alvator.jaxen.XPath;
import com.alvator.jaxen.jdom.JDOMXPath;
import com.alvator.jdom.Content;
import com.alvator.jdom.Element;

import java.util.Iterator;
import java.util.List;

public class HugeColProcessor extends ColProcessor {

    public HugeColProcessor(PushContext context, XMLDataSource dataSource, int index)
        throws JaxenException {
        super(context, dataSource, index);
    }

    public void prepare(IProcessor processor, Element root, Object[] data)
        throws RuntimeException, JaxenException {
        if (m_XPath != null) {
            Object rawValue = m_XPath.evaluate(root);
            if (rawValue instanceof List) {
                Merge merge = m_Column.getMerge();
                Iterator i = ((List) rawValue).iterator();
                // Under GROUP this column's slot holds only the group index (for LONG_ID) and is
                // never parsed. Later columns evaluate against the matched element instead of
                // root. The method returns so the shared tail below does not emit another record.
                if (Merge.GROUP.equals(merge)) {
                    int groupIndex = 0;
                    if (i.hasNext()) {
                        while (i.hasNext()) {
                            Object content = i.next();
                            if (content instanceof Element) {
                                // LONG_ID columns receive the running group index
                                if (m_DataType.getTypeId() == DataType.LONG_ID) {
                                    data[m_Index] = new Integer(groupIndex++);
                                }
                                if (m_Next != null) {
                                    ((HugeColProcessor) m_Next).prepare(processor, (Element) content, data);
                                } else {
                                    processor.processRecord(data);
                                }
                            }
                        }
                    } else {
                        noValue(processor, data);
                    }
                    return;
                } else {
                    // Example: matches a and b with COMMA give "a,b"; NONE gives "ab"; with
                    // NO_MERGE or no merge only "a" is kept; an empty list gives the empty string.
                    StringBuilder buffer = new StringBuilder();
                    while (i.hasNext()) {
                        Object content = (Content) i.next();
                        buffer.append(contentText((Content) content));
                        if (merge == null || merge.getSeparator() == null) {
                            break;
                        }
                        if (i.hasNext()) {
                            buffer.append(merge.getSeparator());
                        }
                    }
                    data[m_Index] = buffer.toString();
                }
            } else {
                data[m_Index] = rawValue.toString();
            }
            try {
                // A value that fails to parse is logged and leaves null in the slot, so one bad
                // value does not stop the record.
                data[m_Index] = m_DataSource.getSchema().parse(m_DataType, (String) data[m_Index]);
            } catch (RuntimeException e) {
                m_Log.error("convertTypes: " + e.toString());
                data[m_Index] = null;
            }
        }
        // If there is a child processor recurse down
        if (m_Next != null) {
            ((HugeColProcessor) m_Next).prepare(processor, root, data);
        } else {
            processor.processRecord(data);
        }
    }

    protected XPath buildXPath(String xpath) throws JaxenException {
        return new JDOMXPath(xpath);
    }

    protected ColProcessor buildProcessor(PushContext context, XMLDataSource dataSource, int index)
            throws JaxenException {
        return new HugeColProcessor(context, dataSource, index);
    }
    
    protected String contentText(Content content) {
        if (content instanceof Element) {
            return ((Element) content).getText();
        }
        return content.getValue();
    }
}
