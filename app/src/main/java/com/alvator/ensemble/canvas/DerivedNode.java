/*
 * A graph node that describes one computed column: a name, a data type and a value expression. Its
 * attributes are not stored in a field but are held as owned AttributeNode children. getProperties
 * and setProperty save and restore the three scalar fields under the keys "Name", "DataType" and
 * "Value". The no-argument constructor leaves those fields null until setProperty fills them.
 */
package com.alvator.ensemble.canvas;

import com.alvator.canvas.graph.Node;
import com.alvator.canvas.graph.RelCol;
import com.alvator.canvas.graph.RelType;
import com.alvator.data2.DataAttribute;
import com.alvator.data2.DataAttributes;
import com.alvator.data2.DataType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DerivedNode extends Node
{
  public DerivedNode()
  {
    // deserialzing
  }


  public DerivedNode(String name, DataType type, String value,
      DataAttributes props)
  {
    m_Name = name;
    m_Type = type;
    m_Value = value;
    // When props is null the node owns no AttributeNode children, and getAttributes then returns
    // an empty DataAttributes.
    if (props != null)
      for (DataAttribute p : props.getAttributes())
        connectTo(new AttributeNode(p), RelType.Owns);
  }


  public String getName()
  {
    return m_Name;
  }


  public DataType getType()
  {
    return m_Type;
  }


  public String getValue()
  {
    return m_Value;
  }


  /**
   * The attributes are rebuilt from the Owns children on every call, so the result reflects any
   * children added or removed later.
   */
  public DataAttributes getAttributes()
  {
    RelCol rels = getOutRelCol(RelType.Owns);
    List<DataAttribute> attributes = new ArrayList<DataAttribute>();
    for (int i = 0, count = rels.getCount(); i < count; ++i)
      attributes
          .add(((AttributeNode) rels.getItem(i).getDestination())
              .getDataAttribute());
    return new DataAttributes(attributes);
  }


  @Override
  public Map<String, String> getProperties()
  {
    Map<String, String> props = super.getProperties();

    props.put("Name", m_Name);
    // m_Type must be set before this runs, because calling getTypeName on a null type would throw.
    props.put("DataType", m_Type.getTypeName());
    props.put("Value", m_Value);
    return props;
  }


  @Override
  public void setProperty(String name, String value)
  {
    // DataType is written as the type name and read back through DataType.getInstance. Any key
    // this class does not handle goes to the base Node.
    if (name.equals("Name"))
      m_Name = value;
    else if (name.equals("DataType"))
      m_Type = DataType.getInstance(value);
    else if (name.equals("Value"))
      m_Value = value;
    else
      super.setProperty(name, value);
  }


  private String m_Name;
  private DataType m_Type;
  private String m_Value;
}
