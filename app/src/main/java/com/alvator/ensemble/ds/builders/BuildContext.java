/*
 * Callbacks a builder uses to build an upstream node first, register the data source it creates
 * under a node id, and look up sources.
 */
package com.alvator.ensemble.ds.builders;

import com.alvator.data2.IDataSource;
import com.alvator.ensemble.canvas.InOutGO;

public interface BuildContext {
	public abstract void 		addGO(InOutGO p_GO);
	public abstract void 		addDataSource(InOutGO p_GO, String p_Id, IDataSource p_DS);
	public abstract IDataSource getDataSource(String p_Id);
	public abstract IDataSource getDataSource(InOutGO p_GO);
	public abstract String 		getNodeId(InOutGO p_GO);

}
