/*
 * Static helpers that create JDOM elements in the presentation, drawing or spreadsheet namespace,
 * optionally setting attributes from a flat list of name and value strings.
 */
package com.alvator.opc;

import com.alvator.jdom.Element;
import com.alvator.jdom.Namespace;

/**
 *  Build is a class with static functions for building JDOM documents
 */
public class Build {
    public static final String XMLNS_P = "http://schemas.openxmlformats.org/presentationml/2006/main";
    public static final String XMLNS_R = "http://schemas.openxmlformats.org/package/2006/relationships";
    public static final String XMLNS_R2 = "http://schemas.openxmlformats.org/officeDocument/2006/relationships";
    public static final String XMLNS_A = "http://schemas.openxmlformats.org/drawingml/2006/main";
    public static final String XMLNS_XSI = "http://www.w3.org/2001/XMLSchema-instance";
    public static final String XMLNS_S = "http://schemas.openxmlformats.org/spreadsheetml/2006/main";


    /**
     * Same URI as XMLNS_P.
     */
    public static final String PPT_SCHEMA = "http://schemas.openxmlformats.org/presentationml/2006/main";

    public static final Namespace NS_P = Namespace.getNamespace("p", XMLNS_P);
    public static final Namespace NS_R = Namespace.getNamespace("r", XMLNS_R);
    /**
     * Uses the same "r" prefix as NS_R but binds it to a different URI.
     */
    public static final Namespace NS_R2 = Namespace.getNamespace("r", XMLNS_R2);
    public static final Namespace NS_A = Namespace.getNamespace("a", XMLNS_A);
    /**
     * Created without a prefix, so spreadsheet elements are written in the default namespace.
     */
    public static final Namespace NS_S = Namespace.getNamespace(XMLNS_S);

    public static Element p(String tag) {
        return new Element(tag, NS_P);
    }

    /**
     * attrs is read as name, value pairs, so p("sldId", "id", "256") yields a p:sldId element with
     * id="256"; an odd count makes attrs[i+1] throw ArrayIndexOutOfBoundsException.
     */
    public static Element p(String tag, String ... attrs) {
        Element e = new Element(tag, NS_P);
        for (int i = 0; i < attrs.length; i += 2) {
            e.setAttribute(attrs[i], attrs[i+1]);
        }
        return e;
    }

    public static Element a(String tag) {
        return new Element(tag, NS_A);
    }

    /**
     * Same pair rule as p(String, String...), but in the drawing namespace.
     */
    public static Element a(String tag, String ... attrs) {
        Element e = new Element(tag, NS_A);
        for (int i = 0; i < attrs.length; i += 2) {
            e.setAttribute(attrs[i], attrs[i+1]);
        }
        return e;
    }

    public static Element s(String tag) {
        return new Element(tag, NS_S);
    }

    /**
     * Same pair rule, in the prefix-less spreadsheet namespace; attributes set through
     * setAttribute(String, String) carry no namespace.
     */
    public static Element s(String tag, String ... attrs) {
        Element e = new Element(tag, NS_S);
        for (int i = 0; i < attrs.length; i += 2) {
            e.setAttribute(attrs[i], attrs[i+1]);
        }
        return e;
    }

}
