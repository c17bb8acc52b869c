/*
 * A canvas node with one "filter" input and one "data" output. It passes the schema of its single
 * upstream flow through unchanged and holds its filter conditions as owned FilterNode children.
 * buildParameters collects parameters from three sources in turn: the upstream flow, the value of
 * every filter, and the optional user property "Filter_JavaScript".
 */
package com.alvator.ensemble.canvas;

import com.alvator.canvas.graph.RelType;
import com.alvator.data2.ArgumentMap;
import com.alvator.data2.DataSchema;
import com.alvator.data2.datasource.filter.When;

import java.util.List;

public class FilterGO extends InOutGO
{
  public FilterGO()
  {
    m_Ins.add(new In("filter", 0.5));
    m_Outs.add(new Out("data", 0.5));

    m_Text = InitialText.FilterGO();
  }


  @Override
  public DataSchema getSchema()
  {
    // As with the other nodes, zero or several flows on "filter" give a null schema.
    List<DataFlowGO> p = getFlowGOs(getIn("filter"));
    if (p.size() == 1)
    {
      DataFlowGO flow = p.get(0);
      InOutGO go = (InOutGO) flow.getStartGO();
      return go.getSchema();
    }
    return null;
  }


  @Override
  public void buildParameters(ArgumentMap args)
  {
    List<DataFlowGO> p = getFlowGOs(getIn("filter"));
    if (p.size() == 1)
      p.get(0).buildParameters(args);

    int fCount = getFilterCount();
    for (int i = 0; i < fCount; ++i)
      args.extractParameters(getFilter(i).getValue());

    // A missing script property is skipped, but an empty string is still passed to
    // extractParameters.
    String fscript = getUserProperty("Filter_JavaScript");
    if (fscript != null)
      args.extractParameters(fscript);
  }


  /**
   * Every owned filter is removed by dropping all Owns relationships.
   */
  public void removeAllFilters()
  {
    removeOutRelationships(RelType.Owns);
  }


  public void addFilter(int setId, String fieldName, When when, String value)
  {
    FilterNode filter = new FilterNode(setId, fieldName, when, value);
    connectTo(filter, RelType.Owns);
  }


  public int getFilterCount()
  {
    return getOutRelCol(RelType.Owns).getCount();
  }


  public FilterNode getFilter(int index)
  {
    return (FilterNode) getOutRelCol(RelType.Owns).getItem(index)
        .getDestination();
  }
}
