/*
 * Draws one text element of a report through the IGlint drawing interface, honouring its rotation,
 * alignment, font style, colour and optional hyperlink. render normalises the element's
 * orientation into 0–359 and sends it to one of four quarter-turn painters, each of which
 * substitutes variables, defines the font and colour with the glint and anchors the string from
 * the element's box and ascent. getGlintFont builds the style flags those painters share, and a
 * link set on the glint is cleared after drawing so it covers only this text.
 */
package com.alvator.report2.physical.glint;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.arch.StringUtil;
import com.alvator.glint.ColorManager;
import com.alvator.glint.Font;
import com.alvator.glint.GlintRenderContext;
import com.alvator.glint.IGlint;
import com.alvator.graphics.TextAlignment;
import com.alvator.report2.font.FontUtil;
import com.alvator.report2.logical.model.LogicalElement;
import com.alvator.report2.logical.model.Text;
import com.alvator.report2.physical.PhysicalRenderContext;
import com.alvator.report2.util.TextUtil;

public class TextRenderer extends BasicPhysicalRenderer
{
    
    public TextRenderer()
    {
	super();
    }
    
    /**
     * Null or empty text returns before the context is cast or any glint state is touched.
     */
    public void render(PhysicalRenderContext i_Context, LogicalElement i_LogicalElement)
    {
	Text text = (Text) i_LogicalElement;
	
	String logicalString = text.getText();
	if (!StringUtil.notEmpty(logicalString))
	    return;
	
	GlintRenderContext context = (GlintRenderContext)i_Context;
	IGlint glint = context.getGlint();
	
	// The link is set before drawing and reset after it, only when a URL is present, so it spans
	// just this element's drawing calls.
	String URL = text.getURL();
	if (StringUtil.notEmpty(URL))
	{
	    glint.setURL(text.getURL(), text.getURLDescription());
	}
	
	// Both loops fold any integer angle into 0–359, e.g. -90 becomes 270 and 450 becomes 90, so
	// exactly one of the four branches below always runs.
	int orientation = text.getOrientation();
	while (orientation >= 360)
	    orientation -= 360;
	while (orientation < 0)
	    orientation += 360;
	
	if (orientation < 90)
	    render0(context, text);
	else if (orientation < 180)
	    render90(context, text);
	else if (orientation < 270)
	    render180(context, text);
	else if (orientation < 360)
	    render270(context, text);

	if (StringUtil.notEmpty(URL))
	{
	    glint.resetURL();
	}
    }
    
    /**
     * Unrotated text: the baseline sits at top + ascent, and the horizontal anchor is left, right
     * or the box midpoint, matched by the codes 1, 2 and 3 passed to drawText; justified text is
     * spread across the full width.
     */
    protected void render0(GlintRenderContext i_Context, Text i_Text)
    {
	IGlint glint = i_Context.getGlint();
	
	int left = i_Text.getLeft();
	int top = i_Text.getTop();
	int width = i_Text.getWidth(); 
	int right = left + width;
	
	String logicalString = i_Context.substituteVariables(i_Text.getText());
	TextAlignment align = TextAlignment.get(i_Text.getTextAlign());
	IGlint.FontId font = glint.defineFont(getGlintFont(i_Context, i_Text));
	IGlint.ColorId color = glint.defineColor(ColorManager.lookup(i_Text.getFontColor()));
	int ascent = i_Text.getAscent();
	
	// Any alignment not matched below is only logged and nothing is drawn.
	if (align == TextAlignment.LEFT)
	    glint.drawText(font, color, left, top + ascent, 1, logicalString);
	else if (align == TextAlignment.RIGHT)
	    glint.drawText(font, color, right, top + ascent, 2, logicalString);
	else if (align == TextAlignment.CENTER)
	    glint.drawText(font, color, (left + right)/2, top + ascent, 3, logicalString);	    
	else if (align == TextAlignment.JUSTIFY)
	    glint.drawJustifiedText(font, color, left, top + ascent, width, logicalString);
	else
	    m_Log.warn("Unknown alignment: " + align);
    }

    /**
     * Text for 90–179 degrees is drawn with angle 270, its baseline placed ascent inside the box's
     * right edge; start, end and middle positions run along the vertical extent from top to
     * bottom.
     */
    protected void render90(GlintRenderContext i_Context, Text i_Text)
    {
	IGlint glint = i_Context.getGlint();
	
	int left = i_Text.getLeft();
	int top = i_Text.getTop();
	int width = i_Text.getWidth(); 
	int height = i_Text.getHeight(); 
	int right = left + width;
	int bottom = top + height;

	String logicalString = i_Context.substituteVariables(i_Text.getText());
	TextAlignment align = TextAlignment.get(i_Text.getTextAlign());
	IGlint.FontId font = glint.defineFont(getGlintFont(i_Context, i_Text));
	IGlint.ColorId color = glint.defineColor(ColorManager.lookup(i_Text.getFontColor()));
	int ascent = i_Text.getAscent();
	
	// The right-aligned branch passes right-trimmed text, presumably so trailing spaces do not
	// shift the anchored end away from the box edge.
	if (align == TextAlignment.LEFT)
	    glint.drawRotatedText(
		font, color, right - ascent, top, 1, 270,
		    logicalString);
	else if (align == TextAlignment.RIGHT)
	    glint.drawRotatedText(
		font, color, right - ascent, bottom, 2, 270,
		    TextUtil.rightTrim(logicalString));
	else if (align == TextAlignment.CENTER)
	    glint.drawRotatedText(
		font, color, right - ascent, top + height/2, 3, 270,
		    logicalString);
	else if (align == TextAlignment.JUSTIFY)
	    glint.drawRotatedJustifiedText(
		font, color, right - ascent, top, width, 270, logicalString);
	else
	    m_Log.warn("Unknown alignment: " + align);
    }

    /**
     * Text for 180–269 degrees is drawn upside down, so the left-aligned anchor is the right edge
     * and the right-aligned anchor is the left edge.
     */
    protected void render180(GlintRenderContext i_Context, Text i_Text)
    {
	IGlint glint = i_Context.getGlint();
	
	int left = i_Text.getLeft();
	int top = i_Text.getTop();
	int width = i_Text.getWidth(); 
	int right = left + width;

	String logicalString = i_Context.substituteVariables(i_Text.getText());
	TextAlignment align = TextAlignment.get(i_Text.getTextAlign());
	IGlint.FontId font = glint.defineFont(getGlintFont(i_Context, i_Text));
	IGlint.ColorId color = glint.defineColor(ColorManager.lookup(i_Text.getFontColor()));
	// Vertical offset of the baseline from top, e.g. height 20 with ascent 15 places it at top +
	// 5.
	int yDelta = i_Text.getHeight() - i_Text.getAscent();
	
	if (align == TextAlignment.LEFT)
	    glint.drawRotatedText(
		font, color, right, top + yDelta, 1, 180,
		    logicalString);
	else if (align == TextAlignment.RIGHT)
	    glint.drawRotatedText(
		font, color, left, top + yDelta, 2, 180,
		    TextUtil.rightTrim(logicalString));
	else if (align == TextAlignment.CENTER)
	    glint.drawRotatedText(
		font, color, (left + right)/2, top + yDelta, 3, 180,
		    logicalString);
	else if (align == TextAlignment.JUSTIFY)
	    glint.drawRotatedJustifiedText(
		font, color, left, top + yDelta, width, 180, logicalString);
	else
	    m_Log.warn("Unknown alignment: " + align);
    }

    /**
     * Text for 270–359 degrees is drawn with angle 90, baseline ascent inside the left edge; left
     * alignment starts at bottom and right alignment ends at top.
     */
    protected void render270(GlintRenderContext i_Context, Text i_Text)
    {
	IGlint glint = i_Context.getGlint();
	
	int left = i_Text.getLeft();
	int top = i_Text.getTop();
	int width = i_Text.getWidth(); 
	int height = i_Text.getHeight(); 
	int bottom = top + height;

	String logicalString = i_Context.substituteVariables(i_Text.getText());
	TextAlignment align = TextAlignment.get(i_Text.getTextAlign());
	IGlint.FontId font = glint.defineFont(getGlintFont(i_Context, i_Text));
	IGlint.ColorId color = glint.defineColor(ColorManager.lookup(i_Text.getFontColor()));
	int ascent = i_Text.getAscent();
	
	if (align == TextAlignment.LEFT)
	    glint.drawRotatedText(
		font, color, left + ascent, bottom, 1, 90,
		    logicalString);
	else if (align == TextAlignment.RIGHT)
	    glint.drawRotatedText(
		font, color, left + ascent, top, 2, 90,
		    TextUtil.rightTrim(logicalString));
	else if (align == TextAlignment.CENTER)
	    glint.drawRotatedText(
		font, color, left + ascent, top + height/2, 3, 90,
		    logicalString);
	else if (align == TextAlignment.JUSTIFY)
	    glint.drawRotatedJustifiedText(
		font, color, left + ascent, bottom, width, 90, logicalString);
	else
	    m_Log.warn("Unknown alignment: " + align);
    }

    /**
     * Style is a bit set, with 4 for underline, 1 for bold, 2 for italic and 8 for strikethrough;
     * bold underlined text gives 4 | 1 = 5.
     */
    protected Font getGlintFont(PhysicalRenderContext i_Context, Text i_Text)
    {
	com.alvator.graphics.font.Font textFont = FontUtil.getFont(i_Text);
	
	boolean underline = i_Text.isFontUnderline();
	boolean strikethrough = i_Text.isFontStrikethrough();
	int style = underline ? 4 : 0;
	
	if (textFont.isBold())
	    style |= 1;
	
	if (textFont.isItalic())
	    style |= 2;

	if (strikethrough)
	    style |= 8;

	return Font.newInstance(textFont.getName(), style, textFont.getSize());
    }

    protected ElxLoggerJ getLog()
    {
	return m_Log;
    }
    
    /**
     * One logger is shared by every instance, and getLog exposes it to callers.
     */
    private static ElxLoggerJ m_Log = ElxLoggerJ.getLogger(TextRenderer.class);
}
