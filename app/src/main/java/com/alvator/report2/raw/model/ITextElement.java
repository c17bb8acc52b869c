/*
 * Paired getters and setters for the font name, size, bold, italic, underline and strikethrough
 * flags, and the font colour, which is held as a String.
 */
package com.alvator.report2.raw.model;

public interface ITextElement {

	public String getFontName();
	public void setFontName(String f_name);
	
	public int getFontSize();
	public void setFontSize(int f_size);
	
	public boolean isFontBold();
	public void setFontBold(boolean f_bold);
	
	public boolean isFontItalic();
	public void setFontItalic(boolean f_italic);
	
	public boolean isFontUnderline();
	public void setFontUnderline(boolean f_underline);
	
	public boolean isFontStrikethrough();
	public void setFontStrikethrough(boolean f_strikethrough);
	
	public String getFontColor();
	public void setFontColor(String jclr);
}
