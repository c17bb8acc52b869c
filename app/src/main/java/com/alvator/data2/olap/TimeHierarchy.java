package com.alvator.data2.olap;

/**  
 * Builds a hierarchy with one level per '|'-separated group spec ("type" or "type:format").
 */
public class TimeHierarchy extends Hierarchy
{
    public static Hierarchy newInstance(String name, String spec) 
    {
        Hierarchy h1 = new Hierarchy();
        
        // The split pattern is escaped because "|" is a regex metacharacter. For example,
        // "year|month:MMM" gives the levels year and month with format "MMM".
        String[] groups = spec.split("\\|");
        
        for (String group : groups)
        {
            String type = group;
            String fmt = "";

            // Only the first ":" splits the group. Anything after it, including further colons, is
            // the format.
            int idx = group.indexOf(":");
            
            if (idx >= 0) 
            {
                type = group.substring(0, idx);
                fmt = group.substring(idx + 1);
            }
            
            // every level sorts ascending
            Level timeLevel = new Level(name, "Ascending", type, fmt);
            
            // Every level takes the hierarchy's name, and the hierarchy object's own name is left
            // unset.
            h1.addLevel(timeLevel);
        }
        
        return h1;
    }
}
