/*
 * Gives a chart's data source path, range and data schema.
 */
package com.alvator.chart2;

import com.alvator.data2.DataSchema;

public interface 
IChartData
{
	String			getDataSourceRange();
	String			getDataSourcePath();
	DataSchema		getSchema();
}
