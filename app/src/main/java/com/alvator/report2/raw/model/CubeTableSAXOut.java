/*
 * Writes a CubeTable as a cube-table element, or under a tag the caller supplies. output first
 * collects attributes from the table's 25 local property slots and then the inherited ones, and
 * opens the element. It then writes the column and row children, then every hierarchy and measure,
 * and closes the element. The table's own attribute names match those CubeTableSAX reads, and
 * booleans are encoded as Yes/No, which it maps back to the same values.
 */
package com.alvator.report2.raw.model;

import com.alvator.sax.IBean;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

public class CubeTableSAXOut extends RawElementSAXOut {
    @Override
    public String getTagName() {
        return "cube-table";
    }

    @Override
    public void output(ISAXOut out, IBean bean) {
        // The cast assumes the bean is a CubeTable; any other IBean throws ClassCastException.
        CubeTable v = (CubeTable) bean;
        AttributesImpl attrs = new AttributesImpl();
        buildAttributes(v, attrs);
        // The element name comes from the bean's getTagName, not from this writer's.
        out.startElement(bean.getTagName(), attrs);
        outputChild(out, v);
        outputChildren(out, v);
        out.endElement(bean.getTagName());
    }

    @Override
    public void output(ISAXOut out, IBean bean, String tag) {
        CubeTable v = (CubeTable) bean;
        AttributesImpl attrs = new AttributesImpl();
        buildAttributes(v, attrs);
        // Same sequence as above but under the given tag, which lets a caller write the table
        // under another element name.
        out.startElement(tag, attrs);
        outputChild(out, v);
        outputChildren(out, v);
        out.endElement(tag);
    }


    /**
     * Adds this class's attributes first and then calls the parent's buildAttributes on the same
     * list, so the property order here fixes the attribute order in the output.
     */
    public void buildAttributes(CubeTable v, AttributesImpl attrs) {


        // Property 1
        {String localName = "collapse-rows"; Boolean value = (Boolean)v.getLocalPropertyValue(CubeTable.getIndexOffset() + 1 - 1);
            // A null slot writes no attribute, so CubeTableSAX leaves the value unset on reading.
            // TRUE writes "Yes" and FALSE writes "No", which CubeTableSAX turns back into TRUE and
            // FALSE.
            if (value != null) attrs.addAttribute("", localName, localName, "CDATA", value.booleanValue() ? "Yes" : "No");}

        // Property 2
        {String localName = "collapse-columns"; Boolean value = (Boolean)v.getLocalPropertyValue(CubeTable.getIndexOffset() + 2 - 1);
            if (value != null) attrs.addAttribute("", localName, localName, "CDATA", value.booleanValue() ? "Yes" : "No");}

        // Property 3
        {String localName = "keep-row-totals"; Boolean value = (Boolean)v.getLocalPropertyValue(CubeTable.getIndexOffset() + 3 - 1);
            if (value != null) attrs.addAttribute("", localName, localName, "CDATA", value.booleanValue() ? "Yes" : "No");}

        // Property 4
        {String localName = "show-row-header-labels"; Boolean value = (Boolean)v.getLocalPropertyValue(CubeTable.getIndexOffset() + 4 - 1);
            if (value != null) attrs.addAttribute("", localName, localName, "CDATA", value.booleanValue() ? "Yes" : "No");}

        // Property 5
        {String localName = "keep-column-totals"; Boolean value = (Boolean)v.getLocalPropertyValue(CubeTable.getIndexOffset() + 5 - 1);
            if (value != null) attrs.addAttribute("", localName, localName, "CDATA", value.booleanValue() ? "Yes" : "No");}

        // Property 6

        {String localName = "column-totals-title";
            // String slots are written as they are; because of the cast, a slot holding another
            // type throws ClassCastException.
            String value = (String) v.getLocalPropertyValue(CubeTable.getIndexOffset() + 6 - 1);
            if (value != null) attrs.addAttribute("", localName, localName, "CDATA", value);
        }
        // Property 7

        {String localName = "row-totals-title";
            String value = (String) v.getLocalPropertyValue(CubeTable.getIndexOffset() + 7 - 1);
            if (value != null) attrs.addAttribute("", localName, localName, "CDATA", value);
        }
        // Property 8
        {String localName = "show-column-headers"; Boolean value = (Boolean)v.getLocalPropertyValue(CubeTable.getIndexOffset() + 8 - 1);
            if (value != null) attrs.addAttribute("", localName, localName, "CDATA", value.booleanValue() ? "Yes" : "No");}

        // Property 9
        {String localName = "show-row-headers"; Boolean value = (Boolean)v.getLocalPropertyValue(CubeTable.getIndexOffset() + 9 - 1);
            if (value != null) attrs.addAttribute("", localName, localName, "CDATA", value.booleanValue() ? "Yes" : "No");}

        // Property 10
        {String localName = "show-column-totals-after-details"; Boolean value = (Boolean)v.getLocalPropertyValue(CubeTable.getIndexOffset() + 10 - 1);
            if (value != null) attrs.addAttribute("", localName, localName, "CDATA", value.booleanValue() ? "Yes" : "No");}

        // Property 11
        {String localName = "show-row-totals-after-details"; Boolean value = (Boolean)v.getLocalPropertyValue(CubeTable.getIndexOffset() + 11 - 1);
            if (value != null) attrs.addAttribute("", localName, localName, "CDATA", value.booleanValue() ? "Yes" : "No");}

        // Property 12
        {String localName = "keep-together"; Boolean value = (Boolean)v.getLocalPropertyValue(CubeTable.getIndexOffset() + 12 - 1);
            if (value != null) attrs.addAttribute("", localName, localName, "CDATA", value.booleanValue() ? "Yes" : "No");}

        // Property 13

        {String localName = "cache";
            String value = (String) v.getLocalPropertyValue(CubeTable.getIndexOffset() + 13 - 1);
            if (value != null) attrs.addAttribute("", localName, localName, "CDATA", value);
        }
        // Property 14

        {String localName = "datarange";
            String value = (String) v.getLocalPropertyValue(CubeTable.getIndexOffset() + 14 - 1);
            if (value != null) attrs.addAttribute("", localName, localName, "CDATA", value);
        }
        // Property 15
        {String localName = "can-grow-width"; Boolean value = (Boolean)v.getLocalPropertyValue(CubeTable.getIndexOffset() + 15 - 1);
            if (value != null) attrs.addAttribute("", localName, localName, "CDATA", value.booleanValue() ? "Yes" : "No");}

        // Property 16
        {String localName = "can-shrink-width"; Boolean value = (Boolean)v.getLocalPropertyValue(CubeTable.getIndexOffset() + 16 - 1);
            if (value != null) attrs.addAttribute("", localName, localName, "CDATA", value.booleanValue() ? "Yes" : "No");}

        // Property 17
        {String localName = "can-grow-hpage-count"; Boolean value = (Boolean)v.getLocalPropertyValue(CubeTable.getIndexOffset() + 17 - 1);
            if (value != null) attrs.addAttribute("", localName, localName, "CDATA", value.booleanValue() ? "Yes" : "No");}

        // Property 18
        {String localName = "merge-header-borders"; Boolean value = (Boolean)v.getLocalPropertyValue(CubeTable.getIndexOffset() + 18 - 1);
            if (value != null) attrs.addAttribute("", localName, localName, "CDATA", value.booleanValue() ? "Yes" : "No");}

        // Property 19

        {String localName = "font-name";
            String value = (String) v.getLocalPropertyValue(CubeTable.getIndexOffset() + 19 - 1);
            if (value != null) attrs.addAttribute("", localName, localName, "CDATA", value);
        }
        // Property 20

        {String localName = "font-size";
            // font-size is written in decimal via toString, so 12 becomes "12", which CubeTableSAX
            // parses back with Integer.valueOf.
            Integer value = (Integer) v.getLocalPropertyValue(CubeTable.getIndexOffset() + 20 - 1);
            if (value != null) attrs.addAttribute("", localName, localName, "CDATA", value.toString());
        }
        // Property 21
        {String localName = "font-bold"; Boolean value = (Boolean)v.getLocalPropertyValue(CubeTable.getIndexOffset() + 21 - 1);
            if (value != null) attrs.addAttribute("", localName, localName, "CDATA", value.booleanValue() ? "Yes" : "No");}

        // Property 22
        {String localName = "font-italic"; Boolean value = (Boolean)v.getLocalPropertyValue(CubeTable.getIndexOffset() + 22 - 1);
            if (value != null) attrs.addAttribute("", localName, localName, "CDATA", value.booleanValue() ? "Yes" : "No");}

        // Property 23

        {String localName = "font-color";
            String value = (String) v.getLocalPropertyValue(CubeTable.getIndexOffset() + 23 - 1);
            if (value != null) attrs.addAttribute("", localName, localName, "CDATA", value);
        }
        // Property 24
        {String localName = "font-underline"; Boolean value = (Boolean)v.getLocalPropertyValue(CubeTable.getIndexOffset() + 24 - 1);
            if (value != null) attrs.addAttribute("", localName, localName, "CDATA", value.booleanValue() ? "Yes" : "No");}

        // Property 25
        {String localName = "font-strikethrough"; Boolean value = (Boolean)v.getLocalPropertyValue(CubeTable.getIndexOffset() + 25 - 1);
            if (value != null) attrs.addAttribute("", localName, localName, "CDATA", value.booleanValue() ? "Yes" : "No");}
        // Inherited attributes follow the table's own in the attribute list.
        super.buildAttributes(v, attrs);
    }


    /**
     * Both output methods call outputChild before outputChildren, so single children always come
     * before repeated ones inside the element.
     */
    public void outputChild(ISAXOut out, CubeTable v) {
        super.outputChild(out, v);
        // Column comes before row, each after the parent's single children and under a fixed tag
        // that CubeTableSAX.doStart recognises.
        out.output(v.getColumn(), "cube-column");
        out.output(v.getRow(), "cube-row");
    }


    public void outputChildren(ISAXOut out, CubeTable v) {
        super.outputChildren(out, v);
        // Every hierarchy is written before any measure, after the inherited repeated children.
        out.output(v.getHierarchyIterator());
        out.output(v.getMeasureIterator());
    }
}
