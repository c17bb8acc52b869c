/*
 * Renders a raw grid as a rectangle holding one logical Grid, or as a positioned Empty placeholder
 * when there is no value. getValue fetches the control-source data and, unless the format type is
 * "None", formats it with a lazily built formatter that is cached on the Format. The logical grid
 * copies writing mode, line-grid, font, alignment, box-border and character-offset settings from
 * the raw grid. Unlike the field and graph renderers, URL values are copied without substitution.
 * A hidden grid evaluates a "Script" control source and discards the result.
 */
package com.alvator.report2.logical.renderer;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.report2.data.ControlSourceProcessor;
import com.alvator.report2.logical.LogicalRenderContext;
import com.alvator.report2.logical.RenderStack;
import com.alvator.report2.logical.model.Empty;
import com.alvator.report2.raw.model.ControlSource;
import com.alvator.report2.raw.model.Format;
import com.alvator.report2.raw.model.FormatUtil;
import com.alvator.report2.raw.model.Grid;
import com.alvator.report2.raw.model.RawModelElement;

import java.awt.Rectangle;

public class GridRenderer extends BasicLogicalRenderer
{
	//----------------------------------------------------------------------
	//	Implementation of abstract methods
	//----------------------------------------------------------------------

	protected ElxLoggerJ getLog()
	{
		return m_Log;
	}
	
	//----------------------------------------------------------------------
	//	Construction
	//----------------------------------------------------------------------

	public GridRenderer()
	{

	}
	
	//----------------------------------------------------------------------
	//	Implementation of IRenderer
	//----------------------------------------------------------------------

	public void render(LogicalRenderContext context, RawModelElement element)
	{
		Grid grid = (Grid)element;

		if(grid.isVisible())
		{
			String  value = getValue(context, grid);
			// Null data, or a value that formats to "", counts as empty.
			boolean empty = value == null || value.length() <= 0;

			if(empty)
			{
				Rectangle inset = getInsetBorder(grid);
				Empty empty2 = new Empty();
				empty2.setRaw(grid);
				empty2.setId(grid.getName());
				empty2.setLeft(inset.x);
				empty2.setWidth(inset.width);
				empty2.setTop(inset.y);

				// Only a non-shrinkable grid's placeholder keeps the inset height.
				if(!grid.isShrinkable())
				{
					empty2.setHeight(inset.height);
				}

				context.addElement(empty2);
			}
			else
			{
				com.alvator.report2.logical.model.Rectangle rect = buildRect(grid);

				if (!empty)
				{
					com.alvator.report2.logical.model.Grid textGrid = new com.alvator.report2.logical.model.Grid();
						
					// The logical grid is placed at the inset-border position inside the
					// rectangle.
					insetBorder(grid, textGrid);
					
					textGrid.setRaw(grid);
						
					textGrid.setWritingMode(grid.getWritingMode());
					textGrid.setGlyphOrientation(grid.getGlyphOrientation());
					textGrid.setLineGridMode(grid.getLineGridMode());
					textGrid.setLineGridProgression(grid.getLineGridProgression());
					
					textGrid.setFontBold(grid.isFontBold());
					textGrid.setFontColor(grid.getFontColor());
					textGrid.setFontItalic(grid.isFontItalic());
					textGrid.setFontName(grid.getFontName());
					textGrid.setFontSize(grid.getFontSize());
					textGrid.setFontUnderline(grid.isFontUnderline());
					textGrid.setFontStrikethrough(grid.isFontStrikethrough());
						
					textGrid.setTextAlign(grid.getTextAlign());
						
					// The text is the full formatted value; no wrapping or line splitting is done
					// here.
					textGrid.setText(value);
						
					// URL, target and description are copied verbatim, with no ArgumentMap
					// substitution.
					textGrid.setURL(grid.getURL());
					textGrid.setURLTarget(grid.getURLTarget());
					textGrid.setURLDescription(grid.getURLDescription());
						
					textGrid.setBoxBorderColor(grid.getBoxBorderColor());
					textGrid.setBoxBorderSide(grid.isBoxBorderSide());
					textGrid.setBoxBorderTop(grid.isBoxBorderTop());
					textGrid.setBoxBorderBottom(grid.isBoxBorderBottom());
					textGrid.setBoxBorderHeight(grid.getBoxBorderHeight());
						
					textGrid.setCharacterOffsetX(grid.getCharacterOffsetX());
					textGrid.setCharacterOffsetY(grid.getCharacterOffsetY());

					rect.addLogicalElement(textGrid);
				}

				context.addElement(rect);
			}
		}
		else
		{
			ControlSource source = grid.getControlSource();

			// A hidden grid runs only a "Script" control source, through the current render
			// stack's engine.
			if("Script".equals(source.getType()))
			{
				RenderStack stack = RenderStack.current();

				stack.getScriptEngine().evaluate(source.getText()); //ignore result
			}
		}
	}
	
	/**
	 * Returns null only when the control source yields null data; any other value comes back as a
	 * string.
	 */
	protected String getValue(LogicalRenderContext context, Grid grid)
	{
		ControlSource source = grid.getControlSource();
		Object        value  = ControlSourceProcessor.getData(source);

		if(value != null)
		{
			Format format = grid.getFormat();

			// A format of type "None" skips formatting.
			if(format != null && !"None".equals(format.getType()))
			{
				java.text.Format formatter = format.getFormatter();
				
				if(formatter == null)
				{
					formatter = FormatUtil.buildFormatter(format, grid.getLocale());
					// The built formatter is stored on the Format, so later grids sharing it skip
					// the build; a null build result leaves the value unformatted and is retried
					// next time.
					format.setFormatter(formatter);
				}
				
				if(formatter != null)
				{
					// Unlike FieldRenderer, strings are also formatted; a value the
					// formatter rejects is left unformatted.
					try
					{
						value = formatter.format(value);
					}
					catch(IllegalArgumentException e)
					{
						// keep the unformatted value
					}
				}
			}

			// The result is the formatted string when formatting succeeded, otherwise
			// String.valueOf of the raw data, for example the Integer 7 becomes "7".
			return String.valueOf(value);
		}

		// Null sends render down the placeholder path.
		return null;
	}

	//----------------------------------------------------------------------
	//	Member data
	//----------------------------------------------------------------------

	private static ElxLoggerJ  m_Log = ElxLoggerJ.getLogger(GridRenderer.class);
}
