/*
 * Data store node that also has a "data" output, added after the inherited "save" input and
 * default store settings, and that reports the tag "datadrop".
 */
package com.alvator.ensemble.canvas;

public class DataDropGO
    extends DataStoreGO
{
    public DataDropGO()
    {
        m_Outs.add(new Out("data", 0.5));
        m_Text = InitialText.DataDropGO();
    }
    
    /* DataStoreGO Implementation */
    
    public String getTagName()
    {
        return "datadrop";
    }
}
