/*
 * Builds a joined data source for a join node that needs exactly one flow on each of its "primary"
 * and "secondary" ports. A DerivedDataSource wraps the primary data source, takes the primary
 * prefix and discard set, and gets either a cross-join derivative or a keyed join derivative over
 * the secondary data source, as the node's crossed flag decides. The result is registered under
 * the join node's id.
 */
package com.alvator.ensemble.ds.builders;

import com.alvator.arch.StringUtil;
import com.alvator.data2.DataSchema;
import com.alvator.data2.IDataSource;
import com.alvator.data2.datasource.derivative.CrossJoinDerivative;
import com.alvator.data2.datasource.derivative.DerivedDataSource;
import com.alvator.data2.datasource.derivative.JoinDerivative;
import com.alvator.data2.datasource.derivative.Prefix;
import com.alvator.ensemble.canvas.DataFlowGO;
import com.alvator.ensemble.canvas.GOUtil;
import com.alvator.ensemble.canvas.InOutGO;
import com.alvator.ensemble.canvas.JoinGO;
import com.alvator.ensemble.canvas.JoinNode;

import java.util.List;

public class JoinBuilder {

	public void build(BuildContext context, InOutGO diagramGO) {
		JoinGO joinGO = (JoinGO) diagramGO;
		List flowList = joinGO.getFlowGOs(joinGO.getIn("primary"));
		// Each port's parent is handed to the context before its id is read; a missing or extra
		// flow on either port ends the build with nothing registered.
		if (flowList.size() != 1)
			return;
		DataFlowGO dataFlowGO = (DataFlowGO) flowList.get(0);
		InOutGO primaryGO = (InOutGO) dataFlowGO.getStartGO();
		context.addGO(primaryGO);
		String primaryKeyType = context.getNodeId(primaryGO);
		DataSchema primarySchema = dataFlowGO.getSchema();
		// -----------------------------------------------------------------
		flowList = joinGO.getFlowGOs(joinGO.getIn("secondary"));
		if (flowList.size() != 1)
			return;
		dataFlowGO = (DataFlowGO) flowList.get(0);
		InOutGO secondaryGO = (InOutGO) dataFlowGO.getStartGO();
		context.addGO(secondaryGO);
		String secondaryKeyType = context.getNodeId(secondaryGO);
		DataSchema secondarySchema = dataFlowGO.getSchema();
		// -----------------------------------------------------------------
		if (primaryKeyType == null || secondaryKeyType == null || primarySchema == null
				|| secondarySchema == null)
			return;
		// Reached only when both parents have ids and both flows carry schemas.
		String keyType = context.getNodeId(joinGO);
		DerivedDataSource joinedDataSource = new DerivedDataSource(keyType, context.getDataSource(primaryKeyType));
		String primaryPrefix = joinGO.getUserProperty("Join_PrimaryPrefix");
		// The primary prefix is applied only when non-empty, and its text is passed untrimmed.
		if (StringUtil.notEmpty(primaryPrefix)) {
		    joinedDataSource.setPrefix(Prefix.getInstance(primaryPrefix));
		}
		// Columns listed under "Join_PrimaryDiscard" are dropped from the primary side.
		joinedDataSource.setDiscardSet(GOUtil.getDiscardSet(joinGO, "Join_PrimaryDiscard"));
		IDataSource secondaryDataSource = context.getDataSource(secondaryKeyType);
		// Both branches add their derivative to the joined source before it is registered.
		if (joinGO.isCrossedJoin())
			buildCrossedJoin(joinGO, joinedDataSource, secondaryDataSource);
		else
			buildJoin(joinGO, joinedDataSource, secondaryDataSource);
		context.addDataSource(joinGO, keyType, joinedDataSource);
	}

	/**
	 * Uses no join rows from the node; the secondary prefix is set only when non-empty and is
	 * trimmed first.
	 */
	private void buildCrossedJoin(JoinGO joinGO, DerivedDataSource joined, IDataSource secondaryDataSource) {
		CrossJoinDerivative join = new CrossJoinDerivative(secondaryDataSource);
		String prefix = joinGO.getUserProperty("Join_SecondaryPrefix");
		if (StringUtil.notEmpty(prefix)) {
			join.setPrefix(prefix.trim());
		}
		join.setDiscardSet(GOUtil.getDiscardSet(joinGO, "Join_SecondaryDiscard"));
		joined.addDerivative(join);
	}

	private void buildJoin(JoinGO joinGO, DerivedDataSource joined, IDataSource secondaryDataSource) {
	    int joinCount = joinGO.getJoinCount();
	    // Adds a keyed join only when the node lists at least one join row; with zero rows the
	    // joined source keeps only the primary-side prefix and discard settings.
	    if (joinCount > 0) {
	        JoinDerivative join = new JoinDerivative(secondaryDataSource);
	        String prefix = joinGO.getUserProperty("Join_SecondaryPrefix");
	        // Unlike the crossed case, any non-null prefix is used, an empty one included, and it
	        // is not trimmed.
	        if (prefix != null) {
	            join.setPrefix(Prefix.getInstance(prefix));
	        }
	        join.setDiscardSet(GOUtil.getDiscardSet(joinGO, "Join_SecondaryDiscard"));
	        // The zero and multiple actions are passed on as the raw "Join_ZeroSecondary" and
	        // "Join_MultipleSecondary" property values.
	        join.setZeroAction(joinGO.getUserProperty("Join_ZeroSecondary"));
	        join.setMultipleAction(joinGO.getUserProperty("Join_MultipleSecondary"));
	        for (int index = 0; index < joinCount; ++index) {
	            JoinNode joinNode = joinGO.getJoin(index);
	            // Each join row pairs a primary column with a secondary column, added in index
	            // order.
	            join.addJoin(joinNode.getPrimary(), joinNode.getSecondary());
	        }
	        joined.addDerivative(join);
	    }
	}
}
