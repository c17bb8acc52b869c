package com.alvator.report2.engine;

import java.awt.font.FontRenderContext;
import java.util.ArrayList;
import java.util.List;

/**
 * Character widths of the PCL serif (Times) faces for the codes 0 to 255, as twips per point of
 * font size, in the order plain, bold, italic, bold italic. They are taken from the serif font's
 * metrics.
 */
public class PCLCharWidthTables {

	public PCLCharWidthTables() {
		int[] styles = { java.awt.Font.PLAIN, java.awt.Font.BOLD, java.awt.Font.ITALIC,
				java.awt.Font.BOLD | java.awt.Font.ITALIC };
		FontRenderContext frc = new FontRenderContext(null, true, true);
		for (int style : styles) {
			java.awt.Font font = new java.awt.Font("Serif", style, 1).deriveFont(1000f);
			int[] widths = new int[256];
			for (int c = 0; c < 256; c++) {
				double w = font.getStringBounds(String.valueOf((char) c), frc).getWidth();
				widths[c] = (int) Math.round(w * 20 / 1000);
			}
			m_Tables.add(widths);
		}
	}

	public List<int[]> getCharWidthTablesArrayList() {
		return m_Tables;
	}

	private final List<int[]> m_Tables = new ArrayList<int[]>();
}
