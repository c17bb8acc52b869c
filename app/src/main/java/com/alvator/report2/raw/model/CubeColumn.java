/*
 * A cube column element with the tag name "cube-column". Its state, attribute copying and shallow
 * copy all come from CubeHeader. deepCopy creates a new CubeColumn and lets CubeHeader's copyInto
 * fill it.
 */
package com.alvator.report2.raw.model;

import com.alvator.jdom.Element;
import com.alvator.sax.IBean;

public class CubeColumn extends CubeHeader implements IBean
{
    /**
     * Returns false for every name, so no field of this class is reported as hidden.
     */
    public static boolean isHidden(String field)
    {
        return false;
    }

    public String getTagName()
    {
        return "cube-column";
    }

    public void loaded()
    {
        super.loaded();
    }

    public void dispose()
    {
    }

    public void copyAttrs(Element elem)
    {
        super.copyAttrs(elem);
    }

    public Object shallowCopy() throws InstantiationException, IllegalAccessException
    {
        return (CubeColumn) super.shallowCopy();
    }

    /**
     * Creates a CubeColumn rather than a header, so the copy keeps this type.
     */
    public CubeColumn deepCopy()
    {
        CubeColumn out = new CubeColumn();
        copyInto(out);
        return out;
    }

    protected void copyInto(CubeColumn out)
    {
        super.copyInto(out);
    }
}
