/*
 * Holds one positioned single line of styled text and writes it as an RTF paragraph group. If a
 * URL is set, the line is wrapped in a HYPERLINK field, with the line's group as the visible
 * result. Nested push and pop calls must stay balanced so the output braces match.
 */
package com.alvator.rtf;

import com.alvator.arch.StringUtil;

import java.awt.Font;
import java.io.IOException;

public class TextLine extends RTFChunk {

	public TextLine() {
	}

	public void setFont(int id, int style, int size) {
		m_FontId = id;
		m_FontStyle = style;
		m_FontSize = size;
	}

	public void setFontColor(int colorId) {
		m_FontColor = colorId;
	}

	public void setBounds(int x, int y, int width) {
		m_X = x;
		m_Y = y;
		m_Width = width;
	}

	public void setAlignment(String alignment) {
		// An unrecognised value leaves the previous alignment. While it stays null, no alignment
		// command is written.
		if      ("Left"   .equals(alignment)) m_Alignment = "ql";
		else if ("Right"  .equals(alignment)) m_Alignment = "qr";
		else if ("Center" .equals(alignment)) m_Alignment = "qc";
		else if ("Justify".equals(alignment)) m_Alignment = "qj";
	}

	public void setUnderline(boolean underline) {
		m_Underline = underline;
	}

	public void setStrikethrough(boolean strikethrough) {
		m_Strikethrough = strikethrough;
	}

	public void setLine(String line) {
		m_Line = line;
	}

	public void setURL(String url) {
		m_URL = url;
	}

	@Override
	public void write(RTFWriter out) throws IOException {
		// Opens the field group and writes its instruction in its own nested groups, both closed
		// again. It then opens the result group, which stays open around the line.
		if (StringUtil.notEmpty(m_URL)) {
			out.push();
			out.command ("field");
			out.push();
			out.command("*\\fldinst");
			out.push();
			out.text("HYPERLINK \"" + m_URL + "\"");
			out.pop();
			out.pop();
			out.push();
			out.command ("fldrslt");
		}

		out.push();
		out.command("pard");
		out.command("pvpg");
		out.command("phpg");
		out.command("posx"  + m_X);
		out.command("posy"  + m_Y);
		out.command("absw"  + m_Width);
		out.command("f"     + m_FontId);
		// The stored size is divided by ten with integer division, so 240 writes fs24 and 245 also
		// writes fs24.
		out.command("fs"    + (m_FontSize/10));
		if ((m_FontStyle & Font.BOLD) != 0)
			out.command("b");
		if ((m_FontStyle & Font.ITALIC) != 0)
			out.command("i");
		if (m_Underline)
			out.command("ul");
		if (m_Strikethrough)
			out.command("strike");
		if (m_Alignment != null)
			out.command(m_Alignment);
			
		out.command("cf" + m_FontColor);
		out.text(m_Line);
		out.command("par");
		out.pop();

		// These pops close the result group and then the field group opened above.
		if (StringUtil.notEmpty(m_URL)) {
			out.pop();
			out.pop();
		}
	}

	// Attributes
	private String m_Line;
	private int m_FontId;
	private int m_FontStyle;
	private int m_FontSize;
	private int m_FontColor;
	private String m_Alignment;
	private boolean m_Underline;
	private boolean m_Strikethrough;

	private int m_X;
	private int m_Y;
	private int m_Width;
	private String m_URL;
}
