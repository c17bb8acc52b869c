/*
 * A raw model element tagged "view" that adds no state of its own; deepCopy makes a new View and
 * copyInto hands it to the superclass to fill.
 */
package com.alvator.report2.raw.model;

import com.alvator.jdom.Element;
import com.alvator.sax.IBean;

public class View extends RawElement implements IBean
{
    public View()
    {
        
    }
    
    /**
     * Reports every column as visible, whatever name is passed.
     */
    public static boolean isHidden(String columnName)
    {
        return false;
    }
    
    public String getTagName()
    {
        return "view";
    }
    
    public void loaded()
    {
        super.loaded();
    }
    
    /**
     * Holds nothing to release, so disposal does nothing.
     */
    public void dispose()
    {
    }
    
    public void copyAttrs(Element el)
    {
        super.copyAttrs(el);
    }
    
    public Object shallowCopy() throws InstantiationException, IllegalAccessException
    {
        return ((View)super.shallowCopy() );
    }
    
    public View deepCopy()
    {
        View view = new View();
        copyInto(view);
        return view;
    }
    
    protected void copyInto(View view)
    {
        super.copyInto(view);
    }
}
