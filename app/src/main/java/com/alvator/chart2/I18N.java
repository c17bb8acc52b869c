/*
 * Loads the chart, chart UI and chart action resource bundles once, when the class is first used.
 */
package com.alvator.chart2;

import java.util.ResourceBundle;

public class 
I18N
{
	public static final ResourceBundle CHART = ResourceBundle.getBundle("i18n.chart");
	public static final ResourceBundle CHART_UI = ResourceBundle.getBundle("i18n.chart-ui");
   public static final ResourceBundle CHART_ACTIONS = ResourceBundle.getBundle("i18n.chart-actions");
}
