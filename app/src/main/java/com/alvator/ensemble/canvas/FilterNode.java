/*
 * A graph node that holds one filter condition made of a set id, a field name, a When comparison
 * and a value. getProperties and setProperty map these to the string keys "SetId", "Name", "When"
 * and "Value" for saving and restoring.
 */
package com.alvator.ensemble.canvas;

import com.alvator.canvas.graph.Node;
import com.alvator.data2.datasource.filter.When;

import java.util.Map;

public class FilterNode extends Node
{
  public FilterNode()
  {
    // deserialzing
  }


  public FilterNode(int setId, String fieldName, When when, String value)
  {
    m_SetId = setId;
    m_Name = fieldName;
    m_When = when;
    m_Value = value;
  }


  public int getSetId()
  {
    return m_SetId;
  }


  public String getName()
  {
    return m_Name;
  }


  public When getWhen()
  {
    return m_When;
  }


  public String getValue()
  {
    return m_Value;
  }


  @Override
  public Map<String, String> getProperties()
  {
    Map<String, String> props = super.getProperties();

    props.put("SetId", Integer.toString(m_SetId));
    props.put("Name", m_Name);
    // m_When is written through toString and read back through When.getInstance, so those two must
    // agree on the text form.
    props.put("When", m_When.toString());
    props.put("Value", m_Value);
    return props;
  }


  @Override
  public void setProperty(String name, String value)
  {
    try
    {
      // A non-numeric "SetId" throws NumberFormatException, which is caught here and leaves
      // m_SetId unchanged. The catch covers the whole chain, including the call to
      // super.setProperty.
      if (name.equals("SetId"))
        m_SetId = Integer.parseInt(value);
      else if (name.equals("Name"))
        m_Name = value;
      else if (name.equals("When"))
        m_When = When.getInstance(value);
      else if (name.equals("Value"))
        m_Value = value;
      else
        super.setProperty(name, value);
    }
    catch (NumberFormatException e)
    {
    }
  }


  private int m_SetId;
  private String m_Name;
  private When m_When;
  private String m_Value;
}
