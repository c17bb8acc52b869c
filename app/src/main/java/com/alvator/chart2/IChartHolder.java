/*
 * Gets and sets the JDOM document that holds a chart.
 */
package com.alvator.chart2;

import com.alvator.jdom.Document;

public interface 
IChartHolder
{
	void			setChartDocument(Document doc);
	Document		getChartDocument();
}
