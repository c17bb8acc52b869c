/*
 * Writes a Section as a SAX element. output opens the element with the attributes from
 * buildAttributes, writes single-valued children through outputChild and collection children
 * through outputChildren, then closes it. Each of those steps also calls the StyledElementSAXOut
 * version, so the inherited attributes and children land inside the same element. The two output
 * forms differ only in where the tag name comes from.
 */
package com.alvator.report2.raw.model;

import com.alvator.sax.IBean;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

public class SectionSAXOut
    extends StyledElementSAXOut
{
    public String getTagName()
    {
        return "section";
    }

    /**
     * The bean must be a Section, or the cast throws ClassCastException; the element takes its
     * name from the bean's own getTagName.
     */
    public void output(ISAXOut out, IBean bean_in)
    {
        Section ec = (Section)bean_in;
        AttributesImpl ati = new AttributesImpl();
        buildAttributes(ec, ati);
        out.startElement(bean_in.getTagName(), ati);
        outputChild(out, ec);
        outputChildren(out, ec);
        out.endElement(bean_in.getTagName());
    }

    /**
     * Used when the enclosing element chooses the tag name; the body is built exactly as in the
     * two-argument form.
     */
    public void output(ISAXOut out, IBean bean_in, String tag)
    {
        Section ec = (Section)bean_in;
        AttributesImpl ati = new AttributesImpl();
        buildAttributes(ec, ati);
        out.startElement(tag, ati);
        outputChild(out, ec);
        outputChildren(out, ec);
        out.endElement(tag);
    }

    /**
     * String attributes are added only when non-null, so a section with no data source gets no
     * data-source attribute. The six flags are always written, as Yes or No. The inherited
     * attributes are appended after all of these.
     */
    public void buildAttributes(Section ec_in, AttributesImpl ati_out)
    {
        String name = ec_in.getName();
        if (name != null)
        {
            String ts = "name";
            ati_out.addAttribute("", ts, ts, "CDATA", name);
        }
        name = ec_in.getPageSetup();
        if (name != null)
        {
            String ts = "page-setup-ref";
            ati_out.addAttribute("", ts, ts, "CDATA", name);
        }
        name = ec_in.getDataSource();
        if (name != null)
        {
            String ts = "data-source";
            ati_out.addAttribute("", ts, ts, "CDATA", name);
        }
        name = ec_in.getBorderStyle();
        if (name != null)
        {
            String ts = "border-style";
            ati_out.addAttribute("", ts, ts, "CDATA", name);
        }
        name = ec_in.getBorderColor();
        if (name != null)
        {
            String ts = "border-color";
            ati_out.addAttribute("", ts, ts, "CDATA", name);
        }
        String ts = "show-header";
        ati_out.addAttribute("", ts, ts, "CDATA",
                             (ec_in.isShowSectionHeader() ? "Yes" : "No"));
        ts = "show-footer";
        ati_out.addAttribute("", ts, ts, "CDATA",
                             (ec_in.isShowSectionFooter() ? "Yes" : "No"));
        ts = "show-page-header";
        ati_out.addAttribute("", ts, ts, "CDATA",
                             (ec_in.isShowPageHeader() ? "Yes" : "No"));
        ts = "show-page-footer";
        ati_out.addAttribute("", ts, ts, "CDATA",
                             (ec_in.isShowPageFooter() ? "Yes" : "No"));
        ts = "keep-blank-pages";
        ati_out.addAttribute("", ts, ts, "CDATA",
                             (ec_in.isKeepBlankPages() ? "Yes" : "No"));
        ts = "reset-page-count";
        ati_out.addAttribute("", ts, ts, "CDATA",
                             (ec_in.isResetPageCount() ? "Yes" : "No") );

        super.buildAttributes(ec_in, ati_out);
    }

    /**
     * The three script values are read by raw local index rather than by name. With an index
     * offset of 10, slots 10, 11 and 12 become render-if, on-render-begin and on-render-end, and
     * an empty slot is skipped.
     */
    public void outputChild(ISAXOut out_in, Section ec_in)
    {
        super.outputChild(out_in, ec_in);

        // Script-like local properties follow the inherited ones
        IBean ib = (IBean)ec_in.getLocalPropertyValue(
            Section.getIndexOffset());
        if (ib != null)
            out_in.output(ib, "render-if");

        ib = (IBean)ec_in.getLocalPropertyValue(
            Section.getIndexOffset()+1);
        if (ib != null)
            out_in.output(ib, "on-render-begin");

        ib = (IBean)ec_in.getLocalPropertyValue(
            Section.getIndexOffset()+2);
        if (ib != null)
            out_in.output(ib, "on-render-end");

        // These six values are passed on without the null check used for the script values above,
        // and this fixed order is the order of the child elements.
        out_in.output(ec_in.getWatermark(), "watermark");
        out_in.output(ec_in.getSectionHeader(), "section-header");
        out_in.output(ec_in.getSectionFooter(), "section-footer");
        out_in.output(ec_in.getPageHeader(), "page-header");
        out_in.output(ec_in.getPageFooter(), "page-footer");
        out_in.output(ec_in.getDetail(), "detail");
    }

    /**
     * Groups are written before the ruler. The ruler wrapper is always opened and closed, so it
     * appears even when there are no marks.
     */
    public void outputChildren(ISAXOut out_in, Section ec_in)
    {
        super.outputChildren(out_in, ec_in);

        out_in.output(ec_in.getGroupIterator());
        out_in.startElement("ruler", new AttributesImpl());
        out_in.output(ec_in.getRulerMarkIterator());
        out_in.endElement("ruler");
    }
}
