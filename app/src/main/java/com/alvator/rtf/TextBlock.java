/*
 * Holds one absolutely positioned, fixed-size block of text lines and writes it as a single RTF
 * group. The group holds the page-relative frame, then the font, size, style and colour, then each
 * line followed by a line break, and ends with a paragraph mark.
 */
package com.alvator.rtf;

import java.awt.Font;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class TextBlock extends RTFChunk {

	public TextBlock() {
	}

	public void setFont(int id, int style, int size) {
		m_FontId = id;
		m_FontStyle = style;
		m_FontSize = size;
	}

	public void setFontColor(int colorId) {
		m_FontColor = colorId;
	}

	public void setBounds(int x, int y, int width, int height) {
		m_X = x;
		m_Y = y;
		m_Width = width;
		m_Height = height;
	}

	public void setAlignment() {
	}

	public void addLine(String line) {
		m_Lines.add(line);
	}

	@Override
	public void write(RTFWriter out) throws IOException {
		out.push();

		out.command("pard");
		out.command("pvpg");
		out.command("phpg");
		// The frame position and size are written exactly as set through setBounds.
		out.command("posx"    + m_X);
		out.command("posy"    + m_Y);
		out.command("absw"    + m_Width);
		out.command("absh-"   + m_Height);
		out.command("f"       + m_FontId);
		// The size is doubled because RTF font sizes are in half points, so size 12 writes fs24.
		out.command("fs"      + (m_FontSize * 2));
		if ((m_FontStyle & Font.BOLD) != 0)
			out.command("b");
		if ((m_FontStyle & Font.ITALIC) != 0)
			out.command("i");
		out.command("cf"      + m_FontColor);

		// Every line, the last one included, is followed by a line break before the closing
		// paragraph mark.
		for (String line : m_Lines) {
			out.text(line);
			out.command("line");
		}
		out.command("par");
		out.pop();
	}

	// Attributes
	private List <String> m_Lines = new ArrayList<String>(); 
	private int m_FontId;
	private int m_FontStyle;
	private int m_FontSize;
	private int m_FontColor;

	private int m_X;
	private int m_Y;
	private int m_Width;
	private int m_Height;
}
