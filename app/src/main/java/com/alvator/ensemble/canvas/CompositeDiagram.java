/*
 * Diagram bound to a CompositeDataSource, whose dirty flag it reads and sets through the source's
 * IDirtyState adapter. setDataSource must run, directly or through the two-argument constructor,
 * before isDirty or setDirty is called, because the no-argument constructor leaves the adapter
 * null.
 */
package com.alvator.ensemble.canvas;

import com.alvator.arch.IDirtyState;
import com.alvator.canvas.corego.Diagram;
import com.alvator.canvas.graph.Node;
import com.alvator.canvas.graph.RelType;
import com.alvator.data2.datasource.composite.CompositeDataSource;

public class CompositeDiagram
    extends Diagram
{
    /* CONSTRUCTION */
    
    public CompositeDiagram()
    {
    }

    public CompositeDiagram(CompositeDataSource src, String name)
    {
        super(name);
        setDataSource(src);
    }

    public void setDataSource(CompositeDataSource src)
    {
        m_DataSource = src;
        // The source must supply an IDirtyState adapter; without one this throws
        // IllegalArgumentException.
        m_DirtyState = m_DataSource.getAdapter(IDirtyState.class);
        if (m_DirtyState == null) {
            throw new IllegalArgumentException("src " + src.getClass() +
                                               " has no dirty state");
        }
    }
    
    public ResultGO getResult()
    {
        // Returns the first owned child that is a ResultGO, or null when none is owned.
        for (Node go : getOutRelCol(RelType.Owns).getTargetElements()) {
            if (go instanceof ResultGO)
                return (ResultGO)go;
        }
        return null;
    }
    
    public boolean isDirty()
    {
        return m_DirtyState.isDirty();
    }
    
    public void setDirty()
    {
        m_DirtyState.setDirty(true);
    }
    
    public CompositeDataSource getDataSource()
    {
        return m_DataSource;
    }
    
    // Data members
    
    private CompositeDataSource m_DataSource;
    private IDirtyState m_DirtyState;
}
