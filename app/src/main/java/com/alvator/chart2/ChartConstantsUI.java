/*
 * Builds localized anchor labels when the class loads, parallel to ChartConstants.ANCHOR_VALUES,
 * and maps an anchor key back to its shared index.
 */
package com.alvator.chart2;

public class   
ChartConstantsUI
{
	public static String[] ANCHOR_VALUES_UI;
	static
	{
		int size = ChartConstants.ANCHOR_VALUES.length;

		ANCHOR_VALUES_UI = new String[size];

		for (int i = 0; i < size; ++i)
		{

			// For example, North reads the key "Position.North".
			ANCHOR_VALUES_UI[i] = I18N.CHART_UI.getString("Position." + ChartConstants.ANCHOR_VALUES[i]);
		}
	}

	public static int
	lookup(String key)
	{

		for (int i = 0; i < ChartConstants.ANCHOR_VALUES.length; ++i)
		{
			if (ChartConstants.ANCHOR_VALUES[i].equals(key))
				return i;
		}

		return -1;
	}


}
