/*
 * A sort step with one data input and one data output, owning its SortNode entries through Owns
 * relationships. Its output schema is the single input source's schema plus one column for each
 * sort that names a derived field. Parameter building collects from the input flow, then extracts
 * parameters from each sort's group data and from the Sort_Extract user property.
 */
package com.alvator.ensemble.canvas;

import com.alvator.arch.StringUtil;
import com.alvator.canvas.graph.RelCol;
import com.alvator.canvas.graph.RelType;
import com.alvator.data2.ArgumentMap;
import com.alvator.data2.DataAttributes;
import com.alvator.data2.DataSchema;
import com.alvator.data2.DataType;
import com.alvator.data2.SchemaBuilder;
import com.alvator.data2.grouping.GrouperFactory;

import java.util.List;

public class SortGO extends InOutGO {

	public static final String EXTRACT = "Sort_Extract";

	public SortGO() {
		m_Ins.add(new In("data", 0.5));
		m_Outs.add(new Out("data", 0.5));
		m_Text = InitialText.SortGO();
	}

	public DataSchema getBaseSchema() {
		List<DataFlowGO> flows = getFlowGOs(getIn("data"));
		if (flows.size() == 1)
			return ((InOutGO) flows.get(0).getStartGO()).getSchema();
		return null;
	}

	/**
	 * Input flow parameters are built only when exactly one flow is attached, but the sort group
	 * data and the extract value are scanned in every case.
	 */
	@Override
	public void buildParameters(ArgumentMap paramMap) {
		List<DataFlowGO> flows = getFlowGOs(getIn("data"));
		if (flows.size() == 1)
			flows.get(0).buildParameters(paramMap);
		RelCol relCol = getOutRelCol(RelType.Owns);
		for (int i = 0; i < relCol.getCount(); i++) {
			SortNode sort = (SortNode) relCol.getItem(i).getDestination();
			paramMap.extractParameters(sort.getGroupData());
		}
		paramMap.extractParameters(getExtractValue());
	}

	public String getExtractValue() {
		return getUserProperty(EXTRACT);
	}

	public void setExtractValue(String value) {
		setUserProperty(EXTRACT, value);
	}

	/**
	 * Drops every owned sort, and addSort then appends new ones.
	 */
	public void removeAllSorts() {
		removeOutRelationships(RelType.Owns);
	}

	public void addSort(SortNode sortNode) {
		connectTo(sortNode, RelType.Owns);
	}

	public int getSortCount() {
		return getOutRelCol(RelType.Owns).getCount();
	}

	public SortNode getSort(int index) {
		RelCol relCol = getOutRelCol(RelType.Owns);
		return (SortNode) relCol.getItem(index).getDestination();
	}

	@Override
	public DataSchema getSchema() {
		DataType type;
		int index;

		// Returns null without exactly one input source schema.
		DataSchema base = getBaseSchema();
		if (base == null)
			return null;

		SchemaBuilder builder = new SchemaBuilder(base);
		RelCol relCol = getOutRelCol(RelType.Owns);
		for (int i = 0, n = relCol.getCount(); i < n; i++) {
			SortNode sort = (SortNode) relCol.getItem(i).getDestination();
			String derivedKey = sort.getDerivedField();
			// A derived column is added only when the sort names a derived field and its source
			// column exists in the input. Its type is the grouping type for groupOn applied to the
			// source column type. For example, a sort on an existing column with derived field "k"
			// adds column "k", while the same sort on a missing column adds nothing.
			if (StringUtil.notEmpty(derivedKey)) {
				index = base.getColumnIndex(sort.getName());
				if (index >= 0) {
					type = base.getColumnType(index);
					type = GrouperFactory.getGroupType(sort.getGroupOn(), type);
					builder.add(derivedKey, type, new DataAttributes());
				}
			}
		}

		return builder.getSchema();
	}

}
