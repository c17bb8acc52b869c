/*
 * Writes a three-page RTF file of test line drawings, one page per line style ("Solid", "Dashes",
 * "Dots"), so the rendered widths, colours and styles can be checked by eye. The constructor owns
 * the RTF writer: it runs test once per style, calls newPage between runs and closes the document
 * at the end. Each run draws horizontal lines, vertical lines that meet a red horizontal line at
 * its right end, and a ladder of lines of growing width.
 */
package com.alvator.rtf.test;

import com.alvator.rtf.RTF;
import com.alvator.rtf.RTFLine;

import java.awt.Color;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

public class RTFLine_Test
	{
	private RTF m_RTF;

	public static void main(String[] p_Args)
			throws IOException
		{
		new RTFLine_Test();
		}

	public RTFLine_Test()
			throws IOException
		{
		File l_File = new File("C:\\Tests\\ER2\\RTFRenderer\\RTFLine.rtf");
		// Creates the missing folders first, since FileOutputStream throws FileNotFoundException
		// when the parent directory does not exist.
		l_File.getParentFile().mkdirs();
		m_RTF = new RTF(new OutputStreamWriter(new FileOutputStream(l_File), "UTF-8"));
		test("Solid");
		// The page break must come after one style's drawings and before the next, so each style
		// lands on its own page.
		m_RTF.newPage();
		test("Dashes");
		m_RTF.newPage();
		test("Dots");
		// Ends the RTF output, so no test call may follow it.
		m_RTF.close();
		}

	private void test(String p_LineStyle)
			throws IOException
		{
		RTFLine l_RTFLine1 = new RTFLine();
		l_RTFLine1.setEnds(200, 200, 2200, 200);
		l_RTFLine1.setLineColor(Color.BLUE);
		l_RTFLine1.setLineStyle(p_LineStyle);
		l_RTFLine1.setLineWidth(20);
		m_RTF.write(l_RTFLine1);
		RTFLine l_RTFLine2 = new RTFLine();
		l_RTFLine2.setEnds(200, 600, 2200, 600);
		l_RTFLine2.setLineColor(Color.RED);
		l_RTFLine2.setLineStyle(p_LineStyle);
		l_RTFLine2.setLineWidth(20);
		m_RTF.write(l_RTFLine2);
		RTFLine l_RTFLine3 = new RTFLine();
		// Starts at (2200, 600), the right end of the red line above, so the two lines form a
		// corner.
		l_RTFLine3.setEnds(2200, 600, 2200, 1600);
		l_RTFLine3.setLineColor(Color.RED);
		l_RTFLine3.setLineStyle(p_LineStyle);
		l_RTFLine3.setLineWidth(20);
		m_RTF.write(l_RTFLine3);
		RTFLine l_RTFLine5 = new RTFLine();
		l_RTFLine5.setEnds(200, 2000, 2200, 2000);
		l_RTFLine5.setLineColor(Color.BLUE);
		l_RTFLine5.setLineStyle(p_LineStyle);
		l_RTFLine5.setLineWidth(80);
		m_RTF.write(l_RTFLine5);
		RTFLine l_RTFLine6 = new RTFLine();
		l_RTFLine6.setEnds(200, 3000, 2200, 3000);
		l_RTFLine6.setLineColor(Color.RED);
		l_RTFLine6.setLineStyle(p_LineStyle);
		l_RTFLine6.setLineWidth(80);
		m_RTF.write(l_RTFLine6);
		RTFLine l_RTFLine7 = new RTFLine();
		l_RTFLine7.setEnds(2200, 3000, 2200, 3600);
		l_RTFLine7.setLineColor(Color.RED);
		l_RTFLine7.setLineStyle(p_LineStyle);
		l_RTFLine7.setLineWidth(80);
		m_RTF.write(l_RTFLine7);
		int offset = 4000;
		for (int w = 20; w < 200; w+= 20)
			{
			RTFLine l_RTFLine = new RTFLine();
			l_RTFLine.setEnds(600, offset + w * 20, 2800, offset + w * 20);
			l_RTFLine.setLineColor(Color.BLUE);
			l_RTFLine.setLineStyle(p_LineStyle);
			l_RTFLine.setLineWidth(w);
			m_RTF.write(l_RTFLine);
			}
		}

	}
