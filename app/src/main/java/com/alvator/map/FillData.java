/*
 * Collects key and value pairs whose items can each carry a color, and derives lookups from them:
 * sets of distinct keys or values, key-to-color and value-to-color maps, and a numeric range over
 * the values. Items are kept in insertion order, and the range is only computed when calcRange is
 * called.
 */
package com.alvator.map;

import com.alvator.data2.DataType;
import com.alvator.map.util.Range;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FillData
{
    public static class Item
    {
        public Object key;
        public Object value;
        public Color color;
        
        public Item() {}
        
        public Item( Object key, Object value )
        {
            this.key = key;
            this.value = value;
        }
    }
    
    public FillData( DataType valueType )
    {
        m_ValueType = valueType;
    }
    
    public void add( Object key, Object val )
    {
    	m_Items.add( new Item( key, val ) );
    }
    
    /**
     * Only numeric value types get a range, and each value is cast to Number. With no items, or
     * with non-numeric values, the range keeps its earlier value, which is null if it was never
     * set.
     */
    public void calcRange( boolean excludeEnds )
    {
        if ( m_Items.isEmpty() )
        	return;
        
        double min = Double.MAX_VALUE;
        double max = -Double.MAX_VALUE;
        
        if ( m_ValueType.isNumeric() )
        {
        	for ( Item item : m_Items )
        	{
        		double val = ((Number)item.value).doubleValue();
    	
        		min = Math.min( min, val );
        		max = Math.max( max, val );
        	}
    	
        	m_ValueRange = new Range( min, max, excludeEnds );
        }
    }
    
    public Set<Object> getKeySet()
    {
        Set<Object> dataKeys = new HashSet<Object>();
        
        for ( Item item : m_Items )
            dataKeys.add( item.key );
        
        return dataKeys;
    }
    
    public Set<Object> getValueSet()
    {
        Set<Object> values = new HashSet<Object>();
        
        for ( Item item : m_Items )
            values.add( item.value );
        
        return values;
    }
    
    /**
     * The map keeps item order, and if a key repeats, the last item's color wins. getValueColorMap
     * works the same way for values.
     */
    public Map<Object,Color> getKeyColorMap()
    {
        Map<Object,Color> map = new LinkedHashMap<Object,Color>();
        
        for ( Item item : m_Items )
            map.put( item.key, item.color );
        
        return map;
    }
    
    public Map<Object,Color> getValueColorMap()
    {
        Map<Object,Color> map = new LinkedHashMap<Object,Color>();
        
        for ( Item item : m_Items )
            map.put( item.value, item.color );
        
        return map;
    }
    
    public DataType getValueType()     { return m_ValueType; }
    public Range    getValueRange()    { return m_ValueRange; }
    /**
     * This is a read-only view of the list, but the Item objects inside can still be changed, for
     * instance to set their color.
     */
    public List<Item> getItems()       { return Collections.unmodifiableList( m_Items ); }
    
    private final List<Item> m_Items = new ArrayList<Item>();
    private final DataType m_ValueType;
    private Range      m_ValueRange;
}
