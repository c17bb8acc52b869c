/*
 * A grouping level that reads the record column at m_Index and passes it to the inherited grouper.
 * The grouper returns either a group key or a display name for that value. It also carries an
 * optional title for totals rows.
 */
package com.alvator.data2.olap;

import com.alvator.data2.DataRecord;
import com.alvator.data2.grouping.GroupDefinition;
import com.alvator.data2.grouping.NamedGrouper;

public class Level extends GroupDefinition
{
    public Level(String name) {
        super(name); 
    }
    
    public Level(String name, String sortorder) { 
        super(name, sortorder); 
    }
    
    public Level(String name, String sortorder, String groupon, String groupdata) { 
        super(name, sortorder, groupon, groupdata);
    }
    
    public Level(String name, String sortorder, String groupon, String groupdata, String sourcetype) { 
        super(name, sortorder, groupon, groupdata, sourcetype);
    }
    
    public Level(String name, String sortorder, String groupon, String groupdata, String sourcetype, boolean totals) { 
        super(name, sortorder, groupon, groupdata, sourcetype, totals);
    }
    
    public Level(String name, String sortorder, String groupon, String groupdata, String sourcetype, String totalTitle, boolean totals) { 
        // Only this constructor sets a total title; the others leave it null until setTotalTitle
        // is called.
        super(name, sortorder, groupon, groupdata, sourcetype, totals);
        m_TotalTitle = totalTitle;
    }
    
    public String getGroupName(DataRecord rec)
    {
        Object key = rec.getData(m_Index);
        
        // A null column value is named "null" here before any grouper is consulted.
        if(key == null) return "null";
        
        // A NamedGrouper names the group using the source type. Otherwise the raw value's toString
        // is used, so a value 42 gives "42".
        if(m_Grouper instanceof NamedGrouper)
        {
            NamedGrouper ng = (NamedGrouper)m_Grouper; 
            return ng.getGroupName(key, m_SourceType);
        }
        return key.toString();
    }
    
    public Object getGroup(DataRecord rec)
    {
        Object key = rec.getData(m_Index);
        
        // Unlike getGroupName, a null value goes to the grouper unchanged, and the grouper decides
        // its group.
        return m_Grouper.getGroup(key);
    } 
    
    public String toString()
    {
        return "Level: " + m_Name;
    }
    
    public String getId()
    {
        // Joins name, sort order, group-on and group-data with '#'. Null fields appear as "null",
        // so name "Date" with sort "Ascending" and no grouping gives "Date#Ascending#null#null".
        // Source type, totals and total title are not part of the id.
        return this.m_Name + "#" + this.m_SortOrder + "#" + this.m_GroupOn + "#" + this.m_GroupData;
    }
    
    public String getTotalTitle() 
    {
        return m_TotalTitle;
    }
    
    public void setTotalTitle(String title)
    {
        m_TotalTitle = title;
    }
    
    private String m_TotalTitle;
}
