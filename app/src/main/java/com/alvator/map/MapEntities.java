/*
 * Holds the chart entities for a map together with a size given at construction.
 */
package com.alvator.map;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

import org.jfree.chart.entity.ChartEntity;

/**
 * A collection of {@link ChartEntity}s on a map. 
 */
public class MapEntities
{
    public MapEntities( Dimension size )
    {
    	m_Size = size;
    }
    
    public Dimension getSize()
    {
    	return m_Size;
    }
    
    public void add( ChartEntity entity )
    {
    	m_Entities.add( entity );
    }
    
    /**
     * Returns the live list, so changes made by the caller alter this collection.
     */
    public List<ChartEntity> getList()
    {
    	return m_Entities;
    }
    
    private final Dimension m_Size;
    private final List<ChartEntity> m_Entities = new ArrayList<ChartEntity>();
}
