/*
 * Serializes a Security bean as one element whose attributes hold all its settings. It has no
 * child elements, which is why outputChild and outputChildren are empty. The attribute names and
 * Yes/No values match what SecuritySAX reads back.
 */
package com.alvator.report2.raw.model;

import com.alvator.sax.IBean;
import com.alvator.sax.IBeanSAXOut;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

public class   SecuritySAXOut
    implements IBeanSAXOut
{
    public String getTagName()
    {
        return "security";
    }

    public void output(ISAXOut out, IBean bean_in)
    {
        Security ec = (Security)bean_in;
        AttributesImpl ati = new AttributesImpl();
        buildAttributes(ec, ati);
        out.startElement(bean_in.getTagName(), ati);
        outputChild(out, ec);
        outputChildren(out, ec);
        out.endElement(bean_in.getTagName());
    }

    /**
     * Produces the same output as the two-argument form, but under the caller's tag name instead
     * of security.
     */
    public void output(ISAXOut out, IBean bean_in, String tag)
    {
        Security ec = (Security)bean_in;
        AttributesImpl ati = new AttributesImpl();
        buildAttributes(ec, ati);
        out.startElement(tag, ati);
        outputChild(out, ec);
        outputChildren(out, ec);
        out.endElement(tag);
    }

    /**
     * The three flags are always written, as Yes or No, and password and name only when non-null.
     * The order is encrypted, password, read-only, hide-internals, name.
     */
    public void buildAttributes(Security ec_in, AttributesImpl ati_out)
    {
        // encryption
        String ts ="encrypted";
        ati_out.addAttribute("", ts, ts, "CDATA",
                             (ec_in.isEncrypted() ? "Yes" : "No"));
        String name = ec_in.getPassword();
        if (name != null)
        {
            ts = "password";
            ati_out.addAttribute("", ts, ts, "CDATA", name);
        }
        ts = "read-only";
        ati_out.addAttribute("", ts, ts, "CDATA",
                             (ec_in.isReadOnly() ? "Yes" : "No"));
        ts = "hide-internals";
        ati_out.addAttribute("", ts, ts, "CDATA",
                             (ec_in.isHideInternals() ? "Yes" : "No"));
        name = ec_in.getName();
        if (name != null)
        {
            ts = "name";
            ati_out.addAttribute("", ts, ts, "CDATA", name);
        }
    }

    public void outputChild(ISAXOut out_in, Security ec_in)
    {
    }

    public void outputChildren(ISAXOut out_in, Security ec_in)
    {
    }
}
