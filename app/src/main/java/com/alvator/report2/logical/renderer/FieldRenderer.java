/*
 * Turns a raw field into logical elements: a positioned Empty placeholder when the value yields no
 * display text, or a rectangle of wrapped Text lines otherwise. getValue fetches the
 * control-source data and formats it. layoutText wraps the string and builds one Text per wrapped
 * line. setURLs then stamps the substituted link data on every Text. render handles a plain field
 * and reuses earlier line layouts through the context's FieldCache; renderViews handles a
 * ModelView and does not use the cache. A hidden field still evaluates its script control source,
 * so script side effects happen even when nothing is drawn.
 */
package com.alvator.report2.logical.renderer;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.arch.StringUtil;
import com.alvator.data2.ArgumentMap;
import com.alvator.report2.data.ControlSourceProcessor;
import com.alvator.report2.logical.DuplicateDetector;
import com.alvator.report2.logical.ITextWrapper;
import com.alvator.report2.logical.LogicalRenderContext;
import com.alvator.report2.logical.RenderStack;
import com.alvator.report2.logical.RenderUtil;
import com.alvator.report2.logical.ReportSubstitution;
import com.alvator.report2.logical.model.Empty;
import com.alvator.report2.logical.model.LogicalElement;
import com.alvator.report2.logical.model.Text;
import com.alvator.report2.raw.model.ControlSource;
import com.alvator.report2.raw.model.Field;
import com.alvator.report2.raw.model.Format;
import com.alvator.report2.raw.model.FormatUtil;
import com.alvator.report2.raw.model.ModelView;
import com.alvator.report2.raw.model.RawElement;
import com.alvator.report2.raw.model.RawModelElement;

import java.awt.Rectangle;
import java.util.Iterator;
import java.util.List;

public class FieldRenderer extends BasicLogicalRenderer implements IModelViewRenderer
{
	//----------------------------------------------------------------------
	//	Member data
	//----------------------------------------------------------------------

	private static ElxLoggerJ  m_Log = ElxLoggerJ.getLogger(FieldRenderer.class);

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

	public FieldRenderer()
	{

	}

	//----------------------------------------------------------------------
	//	Implementation of IRenderer
	//----------------------------------------------------------------------

	public void render(LogicalRenderContext context, RawModelElement element)
	{
		// The cast assumes only Field elements reach this renderer.
		Field field = (Field)element;

		if(field.isVisible())
		{
			FormattedObject fo = getValue(context, field);

			// A placeholder is used only when there is no display text and the field may shrink; a
			// blank, non-shrinkable field takes the else branch with an empty string and still
			// produces a rectangle.
			if(!fo.hasDisplay() && field.isShrinkable())
			{
				// The placeholder gets its position and width from the inset border but no height;
				// renderViews, by contrast, sets a height for non-shrinkable fields.
				Rectangle inset = getInsetBorder(field);
				Empty empty = new Empty();
				empty.setRaw(field);
				empty.setId(field.getName());
				empty.setLeft(inset.x);
				empty.setWidth(inset.width);
				empty.setTop(inset.y);
				context.addElement(empty);
			}
			else
			{
				String fieldValue = fo.display; // The string that will be rendered
				// NullObject carries a null display. It is turned into "" so that duplicate
				// detection and the cache, whose dontCache calls contains on the text, always
				// receive a string.
				if ( fieldValue == null ) fieldValue = "";

				// Look for duplicates
				boolean hide_dups = field.isHideDuplicates();
				DuplicateDetector dups = context.getDuplicateDetector();
				// With hiding on, the string the detector returns replaces the one laid out.
				// Otherwise the value is only recorded, so a later field can compare against it.
				if ( hide_dups ) fieldValue = dups.hideDuplicate(element, fieldValue);
				else dups.rememberDuplicate(element, fieldValue);

				com.alvator.report2.logical.model.Rectangle rect = buildRect(field);

				rect.setNoClip(true);

				rect.setRawValue(fo.value);

				FieldCache cache = context.getFieldCache();

				Rectangle inset = getInsetBorder(field);
				// The cache key is the field plus the string after duplicate handling, so a
				// hidden-duplicate value and the real value are cached separately.
				List<LogicalElement> logicalList = cache.lookup(field, fieldValue);

				if(logicalList == null) //lookup failed
				{
					layoutText(context, field, rect, inset, fieldValue);

					// Only unrotated lines with no first-line indent are stored. Replayed lines
					// below have their left reset to inset.x, which matches only layouts whose
					// lines all start at the inset edge.
					if (field.getOrientation() == 0 && field.getFirstLineIndent() == 0) { //do not cache lines that aren't simple
						cache.store(field, fieldValue, rect.getLogicalElementList());
					}
				}
				else
				{
					// The cache hands back new Text copies, so raw and left are set again on each
					// copy before it joins the rectangle.
					for(LogicalElement logical: logicalList)
					{
						Text text = (Text) logical;
						text.setRaw(field);
						rect.addLogicalElement(text);
						text.setLeft(inset.x);
					}
				}

				// Links are applied after either path, so both cached and freshly laid-out lines
				// carry the current substituted URL values.
				setURLs(field, rect.getLogicalElementList());

				// Grow/shrink runs after the lines are added, so it sees the final content.
				RenderUtil.growShrinkRectangle(rect);

				context.addElement(rect);
			}
		}
		else
		{
			ControlSource source = field.getControlSource();

			// A hidden field runs only a "Script" control source, and its result is discarded.
			if("Script".equals(source.getType()))
			{
				RenderStack stack = RenderStack.current();

				stack.getScriptEngine().evaluate(source.getText()); //ignore result
			}
		}
	}

	public void renderViews(LogicalRenderContext context, ModelView view)
	{
		Field field = (Field)view.getModel();

		if(view.isVisible())
		{
			FormattedObject fo = getValue(context, field);

			// Unlike render, an empty value always yields a placeholder; shrinkability only
			// decides whether it gets a height.
			if(!fo.hasDisplay())
			{
				Rectangle inset = getInsetBorder(view);
				Empty empty = new Empty();
				empty.setRaw(field);
				empty.setId(field.getName());
				empty.setLeft(inset.x);
				empty.setWidth(inset.width);
				empty.setTop(inset.y);

				if(!field.isShrinkable())
				{
					empty.setHeight(inset.height);
				}

				context.addElement(empty);
			}
			else
			{
				// Starting at -1 makes the first rectangle use the view itself. The pre-increment
				// below turns it into 0 for the first getView call and stops once it reaches
				// viewCount.
				int viewIndex      = -1;
				int viewCount      = view.getViewCount();
				RawElement element = view;

				String fieldValue = fo.display;

				for(;;)
				{
					com.alvator.report2.logical.model.Rectangle rect = buildRect(element);

					rect.setRawValue(fo.value);

					if(StringUtil.notEmpty(fieldValue))
					{
						Rectangle inset = getInsetBorder(element);
						fieldValue = layoutText(context, field, rect, inset, fieldValue);

						setURLs(field, rect.getLogicalElementList());
					}

					RenderUtil.growShrinkRectangle(rect);

					context.addElement(rect);

					if (StringUtil.isEmpty(fieldValue) || ++viewIndex == viewCount)
					{
						break;
					}

					element = view.getView(viewIndex);
				}
			}
		}
		else
		{
			ControlSource source = field.getControlSource();
			String        text   = source.getText();

			// For hidden views, the test is a leading "=" rather than the control-source type, and
			// the whole text, "=" included, is handed to the script engine.
			if(text.startsWith("="))
			{
				RenderStack.current().getScriptEngine().evaluate(text);
			}
		}
	}

	//----------------------------------------------------------------------
	//	Implementation details
	//----------------------------------------------------------------------

	protected static String layoutText(LogicalRenderContext context, Field field,
		com.alvator.report2.logical.model.Rectangle rect, Rectangle inset, String fieldValue) {
			
		// A new wrapper is built on every call, and doLayout must run before getLines is read.
		TextWrapper2 wrapper = new TextWrapper2(context,
			field, inset, fieldValue);

		wrapper.doLayout();

		String fontName = field.getFontName();
		boolean fontBold = field.isFontBold();
		boolean fontItalic = field.isFontItalic();
		int fontSize = field.getFontSize();
		boolean fontUnderline = field.isFontUnderline();
		boolean fontStrikethrough = field.isFontStrikethrough();
		String fontColor = field.getFontColor();
		// The remainder keeps rotation below one turn, for example 450 becomes 90; Java's
		// remainder keeps the sign, so -90 stays -90.
		int orientation = field.getOrientation() % 360;
		
		String justification = field.getTextAlign();
		boolean justify = "Justify".equals(justification);
		boolean autoWrap = context.isAutoWrap();

		for (Iterator iterator = wrapper.getLines(); iterator.hasNext();) {
			ITextWrapper.Text text = (ITextWrapper.Text) iterator.next();
			Text logicalText = new Text();
			logicalText.setRaw(field);
			logicalText.setLeft(text.rc.x);
			logicalText.setWidth(text.rc.width);
			logicalText.setTop(text.rc.y);
			logicalText.setHeight(text.rc.height);
			// ascent in points converted to twips
			logicalText.setAscent((int) (text.layout.getAscent() * 20));
			logicalText.setOrientation(orientation);
			
			// With Justify, the last line of a paragraph becomes Left only when auto-wrap is on
			// and JUSTIFY_ALL is unset; otherwise that line keeps Justify like the rest.
			if (justify && text.lastLineOfParagraph && (!JUSTIFY_ALL && autoWrap)) {
				logicalText.setTextAlign("Left");
			} else {
				logicalText.setTextAlign(justification);
			}
			logicalText.setFontName(fontName);
			logicalText.setFontBold(fontBold);
			logicalText.setFontItalic(fontItalic);
			logicalText.setFontSize(fontSize);
			logicalText.setFontUnderline(fontUnderline);
			logicalText.setFontStrikethrough(fontStrikethrough);
			logicalText.setFontColor(fontColor);
			logicalText.setText(text.line);
			rect.addLogicalElement(logicalText);
		}

		fieldValue = "";

		return fieldValue;
	}

	/**
	 * Pairs the raw control-source value with its display string; hasDisplay is false for both
	 * null and "".
	 */
	static class FormattedObject
	{
		public final Object value;
		public final String display;

		public FormattedObject(Object value, String display)
		{
			this.value   = value;
			this.display = display;
		}

		public boolean hasDisplay()
		{
			return StringUtil.notEmpty(display);
		}
	}

	/**
	 * A shared instance returned for null data, with both value and display null.
	 */
	public static final FormattedObject NullObject = new FormattedObject(null, null);

	/**
	 * Read once at class load; any value, even an empty one, turns it on.
	 */
	static boolean JUSTIFY_ALL = System.getProperty("elx.justify.all") != null; //allow hidden user override for all

	protected void setURLs(Field field, List<LogicalElement> logicalList)
	{
		// Substitution runs once per call, and every element is cast to Text, so the list may hold
		// only Text elements.
		ReportSubstitution globalSub = new ReportSubstitution();
		String url = ArgumentMap.substitute(field.getURL(), globalSub);
		String urlDescription = ArgumentMap.substitute(field.getURLDescription(), globalSub);
		String urlTarget = ArgumentMap.substitute(field.getURLTarget(), globalSub);
		
		for(LogicalElement element: logicalList)
		{
			Text t = (Text) element;
			t.setURL(url);
			t.setURLDescription(urlDescription);
			t.setURLTarget(urlTarget);
		}
	}
	
	protected FormattedObject getValue(LogicalRenderContext context, Field field)
	{
		ControlSource    source = field.getControlSource();
		Object           value  = ControlSourceProcessor.getData(source);

		if(value == null)
		{
			return NullObject;
		}

		// String data skips the format entirely and is displayed as is.
		if ( value instanceof String)
		{
			return new FormattedObject(value, (String)value);
		}

		Format format     = field.getFormat();

		// A format of type "None" skips formatting.
		if(format != null && !"None".equals(format.getType()))
		{
			java.text.Format formatter = format.getFormatter();

			if(formatter == null)
			{
				// The formatter is built lazily and stored on the Format, so later fields sharing
				// that Format reuse it. If the build returns null, formatting falls through to
				// String.valueOf, and the build is attempted again on the next call.
				formatter = FormatUtil.buildFormatter(format, field.getLocale());
				format.setFormatter(formatter);
			}

			try
			{
				if(formatter != null)
				{
					String text = formatter.format(value);

					return new FormattedObject(value, text);
				}
			}
			catch(IllegalArgumentException iae)
			{
				source = field.getControlSource();
				
				m_Log.error("Can't format " + value + " (" + source.getDisplayNameValue() + ") as " + format.getType());
				// A value the formatter rejects is logged and displayed as "<ERROR>", while the
				// raw value is still kept.
				return new FormattedObject(value, "<ERROR>");
			}
		}

		// Reached with no format, a "None" format or a null formatter; for example, the Integer 42
		// displays as "42".
		return new FormattedObject(value, String.valueOf(value));
	}
}
