/*
 * A single-level dimension wrapping one Level. It takes its name from that level, and 0 is its
 * only valid level index.
 */
package com.alvator.data2.olap;

public class Dimension implements IDimension
{
    public Dimension(Level level) {
        m_Level = level;
    }
    
    @Override
    public String getType() 
    { 
        return "Level";
    }

    @Override
    public String getName() 
    { 
        return m_Level.getName(); 
    }
    
    @Override
    public int getLevelCount() 
    { 
        return 1; 
    }
     
    @Override
    public Level getLevel(int idx) 
    {
        // Any index other than 0, including a negative one, throws instead of returning null.
        if(idx!=0)
            throw new ArrayIndexOutOfBoundsException("Dimension only has one level: idx==" + idx);
        
        return m_Level; 
    }
    
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("olap.Dimension(");
        sb.append(m_Level);
        sb.append(")");
        return sb.toString();
    }
    
    protected final Level m_Level;
}
