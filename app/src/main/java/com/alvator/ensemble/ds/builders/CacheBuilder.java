/*
 * Builds a CachedDataSource for a cache node from the single node feeding its data input, built
 * first through the context, and takes the filename, expiry and mode from the node's properties.
 */
package com.alvator.ensemble.ds.builders;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.data2.DataException;
import com.alvator.data2.datasource.cache.CachedDataSource;
import com.alvator.data2.datasource.cache.Mode;
import com.alvator.ensemble.canvas.CacheGO;
import com.alvator.ensemble.canvas.DataFlowGO;
import com.alvator.ensemble.canvas.InOutGO;

import java.util.List;

public class CacheBuilder {
	private static final ElxLoggerJ 		m_Log = ElxLoggerJ.getLogger(CacheBuilder.class);

	public void build(BuildContext p_Context, InOutGO p_GO) {
		CacheGO cacheGO = (CacheGO)p_GO;

		CachedDataSource cds = null;

		List<DataFlowGO> flows = cacheGO.getFlowGOs(cacheGO.getIn("data"));
		// With zero incoming flows or more than one, nothing is built or registered.
		if (flows.size() == 1) {
			InOutGO srcGO = (InOutGO)flows.get(0).getStartGO();
			p_Context.addGO(srcGO);

			String srcId = p_Context.getNodeId(srcGO);
			String id = p_Context.getNodeId(cacheGO);
			String filename = cacheGO.getUserProperty("Cache_Filename");
			try {
				cds = new CachedDataSource(id, filename, p_Context.getDataSource(srcId));
				try {
					long expiry = Long.parseLong(cacheGO.getUserProperty("Cache_Expiry"));
					cds.setExpiry(expiry);
				} catch (Exception e) {}
				cds.setMode(Mode.getInstance(cacheGO.getUserProperty("Cache_Mode")));

				p_Context.addDataSource(cacheGO, id, cds);
			} catch (DataException e) {
				m_Log.error("Can't create CachedDataSource: " + e, e);
			}
		}
	}
}
