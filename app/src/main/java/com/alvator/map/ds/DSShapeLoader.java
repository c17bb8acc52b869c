/*
 * Loads point shapes from a named data source into a DSShapes collection. The DataSourceManager
 * comes from Elixir, and its source is wrapped in a DataTable whose schema must hold POI_ID,
 * POI_NAME, POI_X and POI_Y, with the id and coordinates numeric. Each record becomes one DSShape.
 * The whole table is then attached to the collection so callers can still reach every record.
 */
package com.alvator.map.ds;

import com.alvator.arch.Elixir;
import com.alvator.arch.ElxLoggerJ;
import com.alvator.data2.DataRecord;
import com.alvator.data2.DataSchema;
import com.alvator.data2.DataSourceManager;
import com.alvator.data2.DataTable;
import com.alvator.data2.DataType;
import com.alvator.map.IShapes;

import java.io.IOException;

public class DSShapeLoader {

	public IShapes loadShapes(String sourceName) throws IOException {
		DSShapes shapes = new DSShapes();
		DataSourceManager dsMgr = Elixir.get(DataSourceManager.class);
		try {
			DataTable table = DataTable.build(dsMgr.getDataSource(dsMgr, sourceName));
			DataSchema schema = table.getSchema();
			
			// A schema with no columns skips all of this, so the caller gets an empty collection
			// whose records stay null.
			int count = schema.getColumnCount();
			if (count > 0) {
				int idx_id = schema.getColumnIndex(DSShape.ID);
				int idx_name = schema.getColumnIndex(DSShape.NAME);
				int idx_x = schema.getColumnIndex("POI_X");
				int idx_y = schema.getColumnIndex("POI_Y");
				
				// These IOExceptions are caught by the outer handler below, so a missing or
				// non-numeric column ends as a logged warning and an empty collection, not a
				// thrown exception.
				if (idx_id < 0)
				    throw new IOException("Missing '" + DSShape.ID + "' column");
				if (idx_name < 0)
	                throw new IOException("Missing '" + DSShape.NAME + "' column");
				if (idx_x < 0)
	                throw new IOException("Missing 'POI_X' column");
				if (idx_y < 0)
	                throw new IOException("Missing 'POI_Y' column");

				if (! schema.getColumnType(idx_id).isNumeric())
				    throw new IOException("POI_ID is not a numeric type");
				if (! schema.getColumnType(idx_x).isNumeric())
	                throw new IOException("POI_X is not a numeric type");
				if (! schema.getColumnType(idx_y).isNumeric())
	                throw new IOException("POI_Y is not a numeric type");

				
				DataRecord[] records  = table.getRecords();
				for (int i=0; i < records.length; i++) {
					// A record that fails to convert, for example a null coordinate cast to
					// Number, is logged and skipped, so the shape list can be shorter than the
					// table.
					try {
						Object[] rec = records[i].getData();
						long id = ((Number)schema.narrow(DataType.LONG, rec[idx_id])).longValue();
						String name = (String) schema.narrow(DataType.STRING, rec[idx_name]);
						double x = ((Number)schema.narrow(DataType.DOUBLE, rec[idx_x])).doubleValue();
						double y = ((Number)schema.narrow(DataType.DOUBLE, rec[idx_y])).doubleValue();
						DSShape shape = new DSShape(id, name, x, y);
						shapes.add(shape);
					}
					catch (Throwable th) {
						m_Log.warn("Can't read shape value: " + th);
					}
				}
				
				// The table is attached even when some records were skipped, so row positions in
				// it need not match indexes in the shape list.
				shapes.setRecords(table);
			}
		}		
		catch (Exception ex) {
			m_Log.warn("Can't read datasource: " + sourceName);
		}
		return shapes;
	}
	
	private static final ElxLoggerJ m_Log = ElxLoggerJ.getLogger(DSShapeLoader.class);
}
