/*
 * Turns a cube node into a CubeDataSource over its input's data source, building the input first.
 * Dimension nodes become hierarchies on a Cube, and measure nodes become measures through
 * CubeHelper. Comma-separated row and column names become dimensions: each reuses a hierarchy of
 * that name or is created with per-position sort, grouping and totals from #-delimited properties.
 * The source is registered under the node id only if every step succeeds.
 */
package com.alvator.ensemble.ds.builders;

import com.alvator.arch.StringUtil;
import com.alvator.data2.DataSchema;
import com.alvator.data2.IDataSource;
import com.alvator.data2.olap.Cube;
import com.alvator.data2.olap.CubeDataSource;
import com.alvator.data2.olap.CubeHelper;
import com.alvator.data2.olap.IDimension;
import com.alvator.data2.olap.Level;
import com.alvator.data2.olap.Measure;
import com.alvator.ensemble.canvas.CubeGO;
import com.alvator.ensemble.canvas.DimensionNode;
import com.alvator.ensemble.canvas.InOutGO;
import com.alvator.ensemble.canvas.MeasureNode;
import com.alvator.ensemble.canvas.SortNode;

public class CubeBuilder {
	public void build(BuildContext context, InOutGO go) {
		CubeGO cubeGO = (CubeGO)go;
		CubeDataSource cds = null;
		InOutGO srcGO = cubeGO.getInput();
		context.addGO(srcGO);
		
		String id = context.getNodeId(cubeGO);
		IDataSource ds = context.getDataSource(context.getNodeId(srcGO));
		// A missing input source leaves the cube node unregistered.
		if (ds != null) {
			Cube cube = new Cube(ds);
			
			// build the dimensions
			buildDimensions(cubeGO, cube, ds.getSchema());

			// build the measures from measure GOs
			Measure[] measures = null;
			try {
				measures = buildMeasures(cubeGO, cube);
			} catch (RuntimeException e1) {
				System.out.println("CubeBuilder CANT_BUILD_SCHEMA");
				e1.printStackTrace();
				return;
			}
			
			// build the rows and columns from row and column GOs
			IDimension [] rows = buildRows(cubeGO, cube);
			IDimension[] columns = buildColumns(cubeGO, cube);

			try {
				cds = new CubeDataSource(id, cube, rows, columns, measures);
				
				// apply cube properties
				cds.setSchema(cubeGO.getSchema());
				cds.setCollapseRows(cubeGO.isCollapseRows());
				cds.setCollapseColumns(cubeGO.isCollapseColumns()); 
				cds.setKeepRowTotals(cubeGO.isKeepRowTotals());
				cds.setKeepColumnTotals(cubeGO.isKeepColumnTotals());
				cds.setRowTitle(cubeGO.getRowTitle());
				cds.setColumnTitle(cubeGO.getColumnTitle());
				
				context.addDataSource(cubeGO, id, cds);
			} catch (RuntimeException e) {
				System.out.println("CubeBuilder.CANT_BUILD_CUBE");
				e.printStackTrace();
			}
		}
	}

	private IDimension[] buildColumns(CubeGO go, Cube cube) {
		String colStr = go.getUserProperty("Cube_Column");
		String[] colArr = colStr.split(",");
		// Splitting an empty property gives one empty string, which this check turns into zero
		// columns.
		if (StringUtil.isEmpty(colArr[0])) {
			colArr = new String[0];
		}
		String[] sortArr = loadUserProperty(go, "Cube_Column_Sort", "Ascending", colArr.length); 
		String[] groupOnArr = loadUserProperty(go, "Cube_Column_GroupOn", "Each Value", colArr.length); 
		String[] groupDataArr = loadUserProperty(go, "Cube_Column_GroupData", "", colArr.length); 
		String[] showTotalsArr = loadUserProperty(go, "Cube_Column_ShowTotals", "Yes", colArr.length);
		
		IDimension[] result = new IDimension[colArr.length];
		// Position i of each # list belongs to column i: with Cube_Column Region,Year and
		// Cube_Column_Sort Descending#Ascending, Region sorts descending. A missing ShowTotals
		// entry is null, so that column gets no totals.
		for (int i = 0; i < colArr.length; i++) {
			if (cube.hasHierarchy(colArr[i])) {
				result[i] = cube.getHierarchy(colArr[i]);
			} else {
				result[i] = cube.createDimension(colArr[i], sortArr[i], groupOnArr[i], groupDataArr[i], null, "Yes".equals(showTotalsArr[i]));
			}
		}
		return result;
	}
	
	private IDimension[] buildRows(CubeGO go, Cube cube) {
		String rowStr = go.getUserProperty("Cube_Row");
		String[] rowArr = rowStr.split(",");
		if (StringUtil.isEmpty(rowArr[0])) {
			rowArr = new String[0];
		}
		String[] sortArr = loadUserProperty(go, "Cube_Row_Sort", "Ascending", rowArr.length); 
		String[] groupOnArr = loadUserProperty(go, "Cube_Row_GroupOn", "Each Value", rowArr.length); 
		String[] groupDataArr = loadUserProperty(go, "Cube_Row_GroupData", "", rowArr.length); 
		String[] showTotalsArr = loadUserProperty(go, "Cube_Row_ShowTotals", "Yes", rowArr.length);
		
		IDimension[] result = new IDimension[rowArr.length];
		// The same rules as for columns, applied to Cube_Row and its Cube_Row_ properties.
		for (int i = 0; i < rowArr.length; i++) {
			if (cube.hasHierarchy(rowArr[i])) {
				result[i] = cube.getHierarchy(rowArr[i]);
			} else {
				result[i] = cube.createDimension(rowArr[i], sortArr[i], groupOnArr[i], groupDataArr[i], null, "Yes".equals(showTotalsArr[i]));
			}
		}
		return result;
	}
	
	private Measure[] buildMeasures(final CubeGO go, final Cube cube) {
		return CubeHelper.buildMeasures(new CubeHelper.MeasureInfoSet() {
			public int getCount() {
				return go.getMeasureCount();
			}

			// The count argument is the measure index; each index yields the name, function and
			// pattern, in that order.
			public String[] getFunctionInfo(int count) {
				MeasureNode mn = go.getMeasure(count);
				return new String[] {mn.getName(), mn.getFunction(), mn.getPattern()};
			}

			public Cube getCube() {
				return cube;
			}
		});
	}
	
	private void buildDimensions(CubeGO go, Cube cube, DataSchema schema) {
		int count = go.getDimensionCount();
		for (int i = 0; i < count; i++) {
			DimensionNode dim = go.getDimension(i);
			String name = dim.getName();
			
			Level[] levels = getLevels(schema, dim.getPath());
			
			// A one-level dimension whose name is already a schema column is not made a hierarchy,
			// so rows and columns with that name go to createDimension instead; multi-level
			// dimensions always become hierarchies.
			if (levels.length == 1) {
				if (schema.getColumnIndex(name) < 0) {
					cube.createHierarchy(name, levels);
				}
			} else {
				cube.createHierarchy(name, levels);
			}
		}
	}

	/**
	 * The user properties are delimited by #; entries missing from the property are left null.
	 * 
	 * return an array of the entries in the property with exactly as many entries as the cols
	 */
	public static String[] loadUserProperty(CubeGO go, String name, String defaultValue, int size) {
		// With no columns it returns before reading the property. A present value is split on #
		// and fitted to size: for size 3, A#B gives A, B, null and A#B#C#D drops D. An absent
		// value fills every slot with defaultValue.
		if (size == 0) {
			return new String[0];
		}
		String value = go.getUserProperty(name);
		if (value != null) {
			String[] result = value.split("#");
			if (result.length != size) {
				String[] oldresult = result;
				result = new String[size];
				System.arraycopy(oldresult, 0, result, 0, Math.min(oldresult.length, result.length));
			}
			return result;
		} else {
			String[] result = new String[size];
			for (int i = 0; i < result.length; i++) {
				result[i] = defaultValue;
			}
			return result;
		}
	}
	
	/**
	 * One Level per sort node, in path order, copying its name, sort order, group on, group data
	 * and derived field.
	 */
	private static Level[] getLevels(DataSchema schema, SortNode[] fields) {
		Level[] levels = new Level[fields.length];
		for (int i = 0; i < fields.length; i++) {
			levels[i] = new Level(fields[i].getName(), 
					fields[i].getSortOrder(), 
					fields[i].getGroupOn(), 
					fields[i].getGroupData(), 
					fields[i].getDerivedField());
		}
		return levels;
	}

}
