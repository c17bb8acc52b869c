/*
 * Sizes and draws a title strip on one edge of the map. During doLayout, getViewSize substitutes
 * placeholders in the title text, applies its font and colour, wraps it to the strip's length and
 * reports the wrapped height; paint then renders that prepared text into m_Rect. setTitle must be
 * called before layout, and paint draws nothing until a layout has placed the strip.
 */
package com.alvator.map.view;

import com.alvator.arch.StringUtil;
import com.alvator.data2.ArgumentMap;
import com.alvator.graphics.TextAlignment;
import com.alvator.graphics.text.TextBuilder;
import com.alvator.map.model.Font;
import com.alvator.map.model.Title;
import com.alvator.ui.StandardColor;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.font.FontRenderContext;
import java.awt.font.TextAttribute;
import java.text.AttributedString;

public class TitleView extends AbstractView
{
	public TitleView()
	{
		m_TextBuilder.setAlignment(TextAlignment.CENTER);

		// Allow the text to grow if necessary
		m_TextBuilder.setCanGrow(true);
	}

	public void setTitle(Title title)
	{
		m_Title = title;
	}

	public void setSubstitution(ArgumentMap.ICallback cb)
	{
		m_Callback = cb;
	}

	public void paint(Graphics2D g2D)
	{
		if(m_Rect==null)
			return;

		if(isHorizontal())
		{
			m_TextBuilder.render(g2D, m_Rect.x, m_Rect.y, 0, false);
		}
		else
		{
			// do vert, we need to draw it rotated
			g2D.translate(m_Rect.x, m_Rect.y);

			// We need to move it before rotating
			g2D.translate(0, m_Rect.height);

			// A quarter turn counter-clockwise about the rectangle's bottom-left corner makes the
			// text run from bottom to top along the strip; the steps below undo it in reverse
			// order.
			g2D.rotate(-1.5707963267948966);
			m_TextBuilder.render(g2D, 0.0F, 0.0F, 0, false);

			g2D.rotate(1.5707963267948966);
			g2D.translate(0, -m_Rect.height);

			g2D.translate(-m_Rect.x, -m_Rect.y);
		}
	}

	@Override
	protected String getLocation()
	{
		return m_Title.getLocation();
	}

	@Override
	protected Dimension getViewSize(Rectangle rect)
	{
		String text = substitute(m_Title.getText());

		// Empty text clears the builder and gives a zero size, but doLayout still reserves the
		// margin.
		if(StringUtil.isEmpty(text))
		{
			m_TextBuilder.setText(null);
			return new Dimension(0, 0);
		}

		Font f = m_Title.getFont();
		AttributedString attrString = new AttributedString(text);

		attrString.addAttribute(TextAttribute.FONT,
			f.getAWTFont());

		attrString.addAttribute(TextAttribute.FOREGROUND,
			StandardColor.lookup(f.getColor()));

		m_TextBuilder.setText(attrString);

		boolean isHorizontal = isHorizontal();
		// The unbounded height leaves only the strip's length to limit wrapping; vertical titles
		// wrap to the rectangle's height.
		if(isHorizontal)
			m_TextBuilder.setDimension(rect.width, (float) Integer.MAX_VALUE);
		else
			m_TextBuilder.setDimension(rect.height, (float) Integer.MAX_VALUE);

		// Identity transform, with antialiasing and fractional metrics on.
		FontRenderContext fontRenderContext = new FontRenderContext(null, true, true);
		m_TextBuilder.buildLayouts(fontRenderContext, 0);
		if(isHorizontal)
			return new Dimension(rect.width, (int) Math.ceil(m_TextBuilder.getActualHeight()));
		else
			return new Dimension((int) Math.ceil(m_TextBuilder.getActualHeight()), rect.height);
	}

	private String substitute(String text)
	{
		if(m_Callback!=null)
			return ArgumentMap.substitute(text, m_Callback);
		else
			return text;
	}

	private Title m_Title;
	private ArgumentMap.ICallback m_Callback;
	private TextBuilder m_TextBuilder = new TextBuilder();
}
