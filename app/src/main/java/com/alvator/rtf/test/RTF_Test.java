/*
 * Writes a small RTF file with a font table, a colour table, document info and one text block. The
 * text block uses the indices returned by addFont and addColor.
 */
package com.alvator.rtf.test;

import com.alvator.rtf.ColorTable;
import com.alvator.rtf.FontTable;
import com.alvator.rtf.InfoGroup;
import com.alvator.rtf.RTF;
import com.alvator.rtf.TextBlock;

import java.awt.Color;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

public class RTF_Test
	{

	public static void main(String[] p_Args)
			throws Exception
		{
		testRTF();
		}

	public static void testRTF()
			throws IOException
		{
		Writer l_Writer = new OutputStreamWriter(new FileOutputStream("C:\\Sam\\Code\\test1.rtf"),"UTF-8");
		RTF l_RTF = new RTF(l_Writer);
		FontTable l_FontTable = new FontTable();
		// addFont returns the font's index, which setFont uses below, and the table is written
		// before the block that refers to it.
		int l_Times = l_FontTable.addFont("Times");
		l_RTF.write(l_FontTable);
		ColorTable l_ColorTable = new ColorTable();
		// As with fonts, the returned colour index is what setFontColor takes, not the Color
		// itself.
		int l_Cyan = l_ColorTable.addColor(Color.CYAN);
		l_RTF.write(l_ColorTable);
		InfoGroup l_Info = new InfoGroup();
		l_Info.setTitle("Sam's Sample");
		l_Info.setAuthor("Elixir Report");
		l_RTF.write(l_Info);
		TextBlock l_TextBlock = new TextBlock();
		l_TextBlock.setFont(l_Times, 0, 12);
		l_TextBlock.setFontColor(l_Cyan);
		l_TextBlock.setBounds(200, 200, 2000, 1000);
		l_TextBlock.addLine("Hello World");
		l_TextBlock.addLine("Hello");
		l_TextBlock.addLine("again");
		l_RTF.write(l_TextBlock);
		l_RTF.close();
		// The writer is closed separately after RTF.close.
		l_Writer.close();
		}

	}
