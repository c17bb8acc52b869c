/*
 * A named, ordered list of Levels forming a multi-level dimension. Levels can be appended,
 * inserted at a position or removed, and are read back by index or iterator.
 */
package com.alvator.data2.olap;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Hierarchy implements IDimension
{
    public Hierarchy() { }
    
    public Hierarchy(String name) {
        m_Name = name;
    }
    
    @Override
    public String getType() 
    { 
        return "Hierarchy"; 
    }

    public void setName(String name) { 
        m_Name = name; 
    }
    
    @Override
    public String getName() { 
        // The name falls back to the first level's name, and then to "All" when there are no
        // levels. Inserting a level at index 0 therefore changes the name of an unnamed hierarchy.
        if(m_Name != null) return m_Name;
        if(m_Levels.size() > 0)
            return m_Levels.get(0).getName();
        return "All"; 
    }
    
    public void addLevel(Level level) {
        m_Levels.add(level); 
    }
    
    public void addLevel(int idx, Level level) {
        // Inserts and shifts later levels up by one; an index outside 0..size throws
        // IndexOutOfBoundsException.
        m_Levels.add(idx, level); 
    }
    
    public void removeLevel(Level level) {
        // Removes only the first equal entry, if one is present.
        m_Levels.remove(level); 
    }
    
    @Override
    public int getLevelCount() 
    { 
        return m_Levels.size(); 
    }
    
    public Iterator<Level> getLevelIterator() 
    { 
        return m_Levels.iterator(); 
    }
    
    @Override
    public Level getLevel(int idx) 
    {
        return m_Levels.get(idx); 
    }
    
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("olap.Hierarchy(");
        // super is Object here, so this appends the default class-and-hash text, followed by each
        // level's toString.
        sb.append(super.toString());
        
        for(Level level : m_Levels)
            sb.append(level);
        
        sb.append(")");
        return sb.toString();
    }
    
    protected String m_Name;
    protected List<Level> m_Levels = new ArrayList<Level>(); 
}
