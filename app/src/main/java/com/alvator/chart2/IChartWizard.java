/*
 * Exposes the IChartHolder whose chart document a wizard works on.
 */
package com.alvator.chart2;

public interface 
IChartWizard
{
	public IChartHolder	getChartHolder();
}
