/*
 * Writes a three-page RTF file of polyline drawings, one page per line style, in the same layout
 * as the single-line test. Each polyline takes its points as two parallel arrays, x values first
 * and y values second, with one entry per point. The constructor writes one page per style, with
 * newPage between pages and close at the end.
 */
package com.alvator.rtf.test;

import com.alvator.rtf.RTF;
import com.alvator.rtf.RTFPolyline;

import java.awt.Color;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

public class RTFPolyLine_Test
	{
	private RTF m_RTF;

	public static void main(String[] p_Args)
			throws IOException
		{
		new RTFPolyLine_Test();
		}

	public RTFPolyLine_Test()
			throws IOException
		{
		File l_File = new File("C:\\Tests\\ER2\\RTFRenderer\\RTFPolyLine.rtf");
		l_File.getParentFile().mkdirs();
		m_RTF = new RTF(new OutputStreamWriter(new FileOutputStream(l_File), "UTF-8"));
		test("Solid");
		m_RTF.newPage();
		test("Dashes");
		m_RTF.newPage();
		test("Dots");
		m_RTF.close();
		}

	private void test(String p_LineStyle)
			throws IOException
		{
		RTFPolyline l_RTFLine1 = new RTFPolyline();
		// Two points, (200, 200) and (2200, 200), give a single horizontal segment.
		l_RTFLine1.setPoints(new int[] { 200, 2200 }, new int[] { 200, 200 });
		l_RTFLine1.setLineColor(Color.BLUE);
		l_RTFLine1.setLineStyle(p_LineStyle);
		l_RTFLine1.setLineWidth(20);
		m_RTF.write(l_RTFLine1);
		RTFPolyline l_RTFLine2 = new RTFPolyline();
		// Three points, (200, 600), (2200, 600) and (2200, 1200), give a horizontal segment joined
		// to a vertical one, so one shape shows its corner join.
		l_RTFLine2.setPoints(new int[] { 200, 2200, 2200 }, new int[] { 600, 600, 1200 });
		l_RTFLine2.setLineColor(Color.RED);
		l_RTFLine2.setLineStyle(p_LineStyle);
		l_RTFLine2.setLineWidth(20);
		m_RTF.write(l_RTFLine2);
		RTFPolyline l_RTFLine3 = new RTFPolyline();
		l_RTFLine3.setPoints(new int[] { 200, 2200, 2200 }, new int[] { 2000, 2000, 2600 });
		l_RTFLine3.setLineColor(Color.RED);
		l_RTFLine3.setLineStyle(p_LineStyle);
		// The same corner shape at width 80 shows how the join looks on a thick line.
		l_RTFLine3.setLineWidth(80);
		m_RTF.write(l_RTFLine3);
		}
	}
