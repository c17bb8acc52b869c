/*
 * A graph node that names a dimension whose path is an ordered chain of SortNode children held as
 * Owns relationships. The constructor attaches the given path, and getPath reads the children back
 * in relationship order. The "Path" key of setProperty builds the chain instead from a
 * slash-separated list of names, using default sort settings.
 */
package com.alvator.ensemble.canvas;

import com.alvator.canvas.graph.Node;
import com.alvator.canvas.graph.RelCol;
import com.alvator.canvas.graph.RelType;

import java.util.Map;

public class DimensionNode extends Node
{
  public DimensionNode()
  {
    // deserialzing
  }


  public DimensionNode(String name, SortNode[] path)
  {
    m_Name = name;
    for (int i = 0; i < path.length; ++i)
    {
      SortNode sn = path[i];
      // A subclass instance is copied into a plain SortNode, so only exact SortNode objects become
      // children.
      if (sn.getClass() != SortNode.class)
      {
        sn = new SortNode(sn);
      }
      connectTo(sn, RelType.Owns);
    }
  }


  public String getName()
  {
    return m_Name;
  }


  public SortNode[] getPath()
  {
    RelCol rels = getOutRelCol(RelType.Owns);
    SortNode[] sorts = new SortNode[rels.getCount()];
    for (int i = 0; i < sorts.length; ++i)
    {
      sorts[i] = (SortNode) rels.getItem(i).getDestination();
    }
    return sorts;
  }


  @Override
  public Map<String, String> getProperties()
  {
    Map<String, String> props = super.getProperties();

    // The path is not written here; getPath reads it from the owned SortNode children.
    props.put("Name", m_Name);
    return props;
  }


  @Override
  public void setProperty(String name, String value)
  {
    if (name.equals("Name"))
    {
      m_Name = value;
    }
    else if (name.equals("Path"))
    {
      // For example, "Region/City" adds two SortNodes, Region and then City, each ascending and
      // grouped on each value. They are appended after any existing children, not put in their
      // place.
      String[] path = value.split("/");
      for (int i = 0; i < path.length; ++i)
      {
        SortNode sn = new SortNode();
        sn.setName(path[i]);
        sn.setSortOrder("Ascending");
        sn.setGroupOn("Each Value");
        connectTo(sn, RelType.Owns);
      }
    }
    else
    {
      super.setProperty(name, value);
    }
  }


  private String m_Name;
}
