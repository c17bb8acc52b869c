/*
 * A canvas node that takes the schema of the single flow on its "base" port and adds one computed
 * column for each owned DerivedNode. Derived columns are held as Owns relationships, and the add,
 * remove, count, get, schema and parameter methods all read that same collection. getSchema copies
 * the upstream columns, drops any that are listed as discarded, then appends the derived columns.
 * When "base" has zero flows or more than one, getSchema returns null, and buildParameters scans
 * only the derived values.
 */
package com.alvator.ensemble.canvas;

import com.alvator.canvas.graph.RelCol;
import com.alvator.canvas.graph.RelType;
import com.alvator.data2.ArgumentMap;
import com.alvator.data2.DataAttributes;
import com.alvator.data2.DataSchema;
import com.alvator.data2.DataType;
import com.alvator.data2.SchemaBuilder;
import com.alvator.data2.SchemaItem;

import java.util.List;

public class DerivativeGO extends InOutGO
{
  public DerivativeGO()
  {
    m_Ins.add(new In("base", 0.5));
    m_Outs.add(new Out("data", 0.5));

    m_Text = InitialText.DerivativeGO();
  }


  public DataSchema getBaseSchema()
  {
    // The base counts only when exactly one flow ends at "base". With zero or several flows the
    // result is null, which getSchema treats as no valid base.
    List<DataFlowGO> flows = getFlowGOs(getIn("base"));
    if (flows.size() == 1)
    {
      DataFlowGO flow = flows.get(0);
      InOutGO go = (InOutGO) flow.getStartGO();
      return go.getSchema();
    }
    return null;
  }


  @Override
  public void buildParameters(ArgumentMap args)
  {
    // The upstream flow's parameters are gathered first, then each derivative's value expression
    // is passed to extractParameters.
    List<DataFlowGO> p = getFlowGOs(getIn("base"));
    if (p.size() == 1)
      p.get(0).buildParameters(args);

    int dCount = getDerivativeCount();
    for (int i = 0; i < dCount; ++i)
      args.extractParameters(getDerivative(i).getValue());
  }


  /**
   * Derivatives are held only as Owns relationships, so removing every Owns relationship leaves
   * getDerivativeCount at zero.
   */
  public void removeAllDerivatives()
  {
    removeOutRelationships(RelType.Owns);
  }


  public void addDerivative(String name, DataType type, String value,
      DataAttributes props)
  {
    DerivedNode node = new DerivedNode(name, type, value, props);
    connectTo(node, RelType.Owns);
  }


  public int getDerivativeCount()
  {
    return getOutRelCol(RelType.Owns).getCount();
  }


  public DerivedNode getDerivative(int index)
  {
    // The index is a position in the same Owns collection that getDerivativeCount counts.
    return (DerivedNode) getOutRelCol(RelType.Owns).getItem(index)
        .getDestination();
  }


  @Override
  public DataSchema getSchema()
  {
    // entry check - is the base a valid schema
    DataSchema baseSchema = getBaseSchema();
    if (baseSchema == null)
      return null;

    // Case sensitivity follows the base, and the base columns are added first in their original
    // order.
    SchemaBuilder b = new SchemaBuilder(baseSchema.isCaseSensitive());
    for (int col = 0, colCount = baseSchema.getColumnCount(); col < colCount; ++col)
      b.add(new SchemaItem(baseSchema.getColumnName(col), baseSchema
          .getColumnType(col), baseSchema.getAttributes(col)));

    // Discard names come from the comma-separated user property "Derivative_Discard". A missing or
    // empty property gives an empty set.
    b.discard(GOUtil.getDiscardSet(this, "Derivative_Discard"));

    RelCol dest = getOutRelCol(RelType.Owns);
    for (int i = 0, c = dest.getCount(); i < c; ++i)
    {
      // Each derived column takes its name and type from the node, and its attributes are rebuilt
      // from the node's AttributeNode children.
      DerivedNode d = (DerivedNode) dest.getItem(i).getDestination();
      b.add(new SchemaItem(d.getName(), d.getType(), d.getAttributes()));
    }

    DataSchema schema = b.getSchema();

    // These formats are not carried by the column items, so they are copied from the base onto the
    // built schema.
    schema.setDateFormat(baseSchema.getDateFormat());
    schema.setTimeFormat(baseSchema.getTimeFormat());
    schema.setTimestampFormat(baseSchema.getTimestampFormat());
    return schema;
  }
}
