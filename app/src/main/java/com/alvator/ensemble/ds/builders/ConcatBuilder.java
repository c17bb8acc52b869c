/*
 * Builds a ConcatDataSource named by the node id and appends the source of each node flowing into
 * the all input, in flow order, building each one first through the context.
 */
package com.alvator.ensemble.ds.builders;

import com.alvator.data2.IDataSource;
import com.alvator.data2.datasource.concat.ConcatDataSource;
import com.alvator.ensemble.canvas.ConcatGO;
import com.alvator.ensemble.canvas.DataFlowGO;
import com.alvator.ensemble.canvas.InOutGO;

public class ConcatBuilder {
	public void build(BuildContext p_Context, InOutGO p_GO) {
		ConcatGO concatGO = (ConcatGO)p_GO;
		ConcatDataSource cds = new ConcatDataSource();
		cds.setName(p_Context.getNodeId(concatGO));
		cds.setConcatType(concatGO.getUserProperty("Concat_Type"));

		for (DataFlowGO flow : concatGO.getFlowGOs(concatGO.getIn("all"))) {
			InOutGO	srcGO = (InOutGO)flow.getStartGO();
			p_Context.addGO(srcGO);
			IDataSource ds = p_Context.getDataSource(srcGO);
			cds.addDataSource(ds);
		}

		// The name set from the node id also serves as the registration id.
		p_Context.addDataSource(concatGO, cds.getName(), cds);
	}
}
