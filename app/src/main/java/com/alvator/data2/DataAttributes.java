/*
 * Holds a collection of DataAttribute objects kept sorted by name. It can be built from the
 * "attribute" children of an XML element, from a list, or by copying another collection, and it
 * writes itself back out as an "attributes" element. The constructors that take an element or a
 * list, and addAttribute, sort after adding. Removal leaves the order intact, so the list is
 * always in name order. Equality and hashing work over the sorted contents.
 */
package com.alvator.data2;

import com.alvator.jdom.Element;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.Icon;

public class DataAttributes
{

    //#########################################################################
    //  P U B L I C
    //#########################################################################

    public DataAttributes()
    {
    }

    public DataAttributes(Element e)
    {
        // Children whose name no factory recognises come back as null and are skipped rather than
        // stored.
        for (Element ee : (List<Element>) e.getChildren("attribute", Data2Constants.NS_DATASOURCE)) {
            DataAttribute da = DataAttribute.newDataAttribute(ee);
            if (da != null) {
                m_Attributes.add(da);
            }
        }
        // Sorting here means getElement writes the attributes, and equals compares them, in name
        // order whatever order the XML used.
        sort();
    }

    public Element getElement()
    {
        Element e = new Element("attributes", Data2Constants.NS_DATASOURCE);
        for (DataAttribute da : m_Attributes) {
            e.addContent(da.getElement());
        }
        return e;
    }

    public boolean isEmpty()
    {
        return m_Attributes.isEmpty();
    }

    public DataAttributes(List<DataAttribute> atts)
    {
        m_Attributes.addAll(atts);
        sort();
    }

    public DataAttributes(DataAttributes atts)
    {
        // No sort is needed because the source is already in name order, since every constructor
        // and addAttribute sort and removal does not reorder.
        m_Attributes.addAll(atts.getAttributes());
    }

    public void addAttribute(DataAttribute da)
    {
        m_Attributes.add(da);
        sort();
    }

    public void removeAttribute(DataAttribute da)
    {
        // Matching uses DataAttribute.equals, so this removes the first entry with the same
        // renderable name, even if it is of another class.
        m_Attributes.remove(da);
    }

    public <T extends DataAttribute> T getAttribute(Class<T> clazz)
    {
        for (DataAttribute attr : m_Attributes) {
            // Requires an exact class match, so a subclass of clazz is not returned; the first
            // match in name order wins.
            if (attr.getClass().equals(clazz)) {
                return clazz.cast(attr);
            }
        }
        return null;
    }

    public List<DataAttribute> getAttributes()
    {
        // Read-only view over the live list, so later additions and removals show through it.
        return Collections.unmodifiableList(m_Attributes);
    }

    public String getRenderableName()
    {
        StringBuilder buf = new StringBuilder();
        // Joins the renderable names with commas and no spaces, e.g. "Comments,Format".
        for (Iterator<DataAttribute> i = m_Attributes.iterator(); i.hasNext();) {
            buf.append((i.next()).getRenderableName());
            if (i.hasNext()) {
                buf.append(',');
            }
        }
        return buf.toString();
    }

    public Icon getRenderableIcon()
    {
        return null;
    }

    @Override
    public boolean equals(Object o)
    {
        boolean result = false;
        // The same-object case still goes through the comparison below, which also ends in true.
        if (o == this) {
            result = true;
        }
        if (o instanceof DataAttributes) {
            DataAttributes as = (DataAttributes)o;
            if (m_Attributes.size() != as.m_Attributes.size()) {
                return false;
            } else {
                List<DataAttribute> a = getAttributes();
                List<DataAttribute> b = as.getAttributes();
                int size = a.size();
                if (size == b.size()) {
                    result = true;
                    for (int i = 0; i < size; ++i) {
                        if (!a.get(i).equals(b.get(i))) {
                            result = false;
                            break;
                        }
                    }
                }
            }
        }
        return result;
    }

    @Override
    public int hashCode()
    {
        // Seeded with the size and XORed with each element's hash, so the result does not depend
        // on order and equal collections hash alike.
        int result = m_Attributes.size();
        for (DataAttribute da : m_Attributes) {
            result ^= da.hashCode();
        }
        return result;
    }

    @Override
    public String toString()
    {
        return getRenderableName();
    }

    //##########################################################################
    //  P R I V A T E 
    //##########################################################################

    private void sort()
    {
        // Collections.sort is stable, so attributes with equal names stay in the order they were
        // added.
        Collections.sort(m_Attributes);
    }

    private final List<DataAttribute> m_Attributes = new ArrayList<>();
}
