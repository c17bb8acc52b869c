/*
 * Builds JFreeChart objects from an IChart model: subclasses create the plot in getChart, then
 * call the static helpers here to apply the legend, the title and an on-configure script.
 * setLegend drops the chart's default legend, applies custom painters to the plot, and then adds a
 * LegendTitle. When heading text is given, the LegendTitle is wrapped with that text in a
 * CompositeTitle, and the result is placed by a compass anchor through setPosition. setTitle
 * reuses or creates the chart's TextTitle. processScript evaluates the model's script against the
 * finished JFreeChart in a fresh engine.
 */
package com.alvator.chart2.renderer;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.arch.StringUtil;
import com.alvator.chart2.ChartException;
import com.alvator.chart2.custom.CustomDrawingSupplier;
import com.alvator.chart2.model.Font;
import com.alvator.chart2.model.Format;
import com.alvator.chart2.model.IChart;
import com.alvator.chart2.model.Legend;
import com.alvator.chart2.model.Painter;
import com.alvator.js.JavaScriptEngine;
import com.alvator.js.LocalJavaScriptEngine;
import com.alvator.js.ScriptException;
import com.alvator.report2.raw.model.Script;
import com.alvator.ui.StandardColor;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.block.BlockContainer;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.title.CompositeTitle;
import org.jfree.chart.title.LegendTitle;
import org.jfree.chart.title.TextTitle;
import org.jfree.chart.title.Title;
import org.jfree.ui.HorizontalAlignment;
import org.jfree.ui.RectangleEdge;
import org.jfree.ui.VerticalAlignment;

public abstract class 
AbstractChartRenderer
implements IChartRenderer
{
	/**
	 * Model the subclasses read their chart type, background color and script from; set once by
	 * the constructor.
	 */
	protected IChart m_Chart;

	public 
	AbstractChartRenderer(IChart chart)
	{
		this.m_Chart = chart;
	}

	@Override
	public abstract JFreeChart
	getChart(Object cxt, DatasetHolder dh)
	throws ChartException;

	/**
	 * Overload for several dataset holders; this base version throws ChartException, so only
	 * subclasses that override it support it.
	 */
	public JFreeChart
	getChart(Object cxt, DatasetHolders dh)
	throws ChartException
	{
		throw new ChartException("Not in used, overwrite this method");
	}

	/** Set up painters from color and pattern; add to plot.
	 * 
	 */
	protected static void
	setLegendPainters(Plot plot, Legend legend)
	{
		// Without custom paint the plot keeps the drawing supplier it already has.
		if (!legend.isCustomPaint())
			return;

		CustomDrawingSupplier ds = new CustomDrawingSupplier();
		List<Painter> pl = legend.getPainterList();

		List<String> cl = new ArrayList<String>();
		List<String> pal = new ArrayList<String>();
		// Disabled painters are skipped, so paints pair with enabled painters in order; for
		// example, enabled red, disabled blue and enabled green give the paints red and green.
		// Both lists grow together, so they stay the same length.
		for (Painter p : pl) {
			if (!p.isEnabled())
				continue;

			String c = p.getColor();
			String pa = p.getPattern();
			cl.add(c);
			pal.add(pa);
		}

		ds.setPaints(
			cl.toArray(new String[cl.size()]),
			pal.toArray(new String[cl.size()]));
		plot.setDrawingSupplier(ds);
	}

	protected static void
	setLegend(JFreeChart chart, Legend legend, String legendText)
	{
		if (legend == null)
			return;

		// The default legend is removed before the anchor check, so a "None" or empty anchor
		// leaves the chart with no legend, but custom painters are still applied.
		chart.removeLegend();
		setLegendPainters(chart.getPlot(), legend);

		String anchor = legend.getAnchor();
		if ("None".equals(anchor) || StringUtil.isEmpty(anchor))
			return;

		LegendTitle lt = new LegendTitle(chart.getPlot());
		Title title = lt;

		// With heading text, the text sits above the legend items in a block container, and the
		// CompositeTitle becomes the subtitle that setPosition moves.
		if (StringUtil.notEmpty(legendText)) {
			BlockContainer bc = new BlockContainer();
			TextTitle textTitle = new TextTitle();
			setTitleFont(textTitle, legend);
			textTitle.setText(legendText);
			bc.add(textTitle, RectangleEdge.TOP);
			bc.add(lt, RectangleEdge.RIGHT);
			lt.setPosition(getEdge(anchor));
			title = new CompositeTitle(bc);
		}

		chart.addSubtitle(title);
		setPosition(title, anchor);
	}

	/**
	 * Edge of the inner LegendTitle inside the composite: "East" and "West" give RIGHT, and every
	 * other anchor gives BOTTOM.
	 */
	private static RectangleEdge
	getEdge(String anchor)
	{
		if ("East".equals(anchor) || "West".equals(anchor))
			return RectangleEdge.RIGHT;

		return RectangleEdge.BOTTOM;
	}

	protected static void
	setTitle(JFreeChart chart, com.alvator.chart2.model.Title model, String title)
	{
		// A null model or empty text clears any existing title instead of leaving a stale one.
		if (model == null || StringUtil.isEmpty(title)) {
			chart.setTitle((TextTitle)null);
			return;
		}

		String anchor = model.getAnchor();
		if ("None".equals(anchor)) {
			chart.setTitle((TextTitle)null);
			return;
		}

		// Reuses the chart's existing TextTitle so its other settings survive; a new one is
		// created only when none exists.
		TextTitle textTitle = chart.getTitle();
		if (textTitle == null) {
			textTitle = new TextTitle();
			chart.setTitle(textTitle);
		}

		setPosition(textTitle, anchor);
		setTitleFont(textTitle, model);

		textTitle.setText(title);
	}
	
	/**
	 * Top and bottom anchors set horizontal alignment, while "East" sets vertical alignment; a
	 * string that matches no branch leaves position and alignment unchanged.
	 */
	private static void
	setPosition(Title textTitle, String anchor)
	{
		if ("Northwest".equals(anchor)) {
			textTitle.setPosition(RectangleEdge.TOP);
			textTitle.setHorizontalAlignment(HorizontalAlignment.LEFT);

		} else if ("Northeast".equals(anchor)) {
			textTitle.setPosition(RectangleEdge.TOP);
			textTitle.setHorizontalAlignment(HorizontalAlignment.RIGHT);

		} else if ("North".equals(anchor)) {
			textTitle.setPosition(RectangleEdge.TOP);
			textTitle.setHorizontalAlignment(HorizontalAlignment.CENTER);

		} else if ("West".equals(anchor)) {
			textTitle.setPosition(RectangleEdge.LEFT);

		} else if ("West".equals(anchor)) {
			textTitle.setPosition(RectangleEdge.LEFT);
			textTitle.setVerticalAlignment(VerticalAlignment.CENTER);

		} else if ("East".equals(anchor)) {
			textTitle.setPosition(RectangleEdge.RIGHT);
			textTitle.setVerticalAlignment(VerticalAlignment.CENTER);

		} else if ("Southwest".equals(anchor)) {
			textTitle.setPosition(RectangleEdge.BOTTOM);
			textTitle.setHorizontalAlignment(HorizontalAlignment.LEFT);

		} else if ("South".equals(anchor)) {
			textTitle.setPosition(RectangleEdge.BOTTOM);
			textTitle.setHorizontalAlignment(HorizontalAlignment.CENTER);

		} else if ("Southeast".equals(anchor)) {
			textTitle.setPosition(RectangleEdge.BOTTOM);
			textTitle.setHorizontalAlignment(HorizontalAlignment.RIGHT);
		}
	}

	/**
	 * A null font leaves the title's font and paint as they were; Color.BLACK is the fallback
	 * passed to StandardColor.lookup.
	 */
	private static
	void setTitleFont(TextTitle textTitle, com.alvator.chart2.model.Title modelTitle)
	{
		Font font = modelTitle.getFont();
		if (font != null) {
			textTitle.setFont(font.getAWTFont());
			textTitle.setPaint(StandardColor.lookup(
				font.getFontColor(), Color.BLACK));
		}
	}

	/**
	 * Same steps as the Title overload, reading the font from the Legend instead.
	 */
	private static
	void setTitleFont(TextTitle textTitle, Legend legend)
	{
		Font font = legend.getFont();
		if (font != null) {
			textTitle.setFont(font.getAWTFont());
			textTitle.setPaint(StandardColor.lookup(
				font.getFontColor(), Color.BLACK));
		}
	}

	/** Locale logic:
	 *  -- Use Locale from encoder, if set,
	 *  -- else use locale from the document.
	 *  -- else use locale from the host VM.
	 */
	public static Locale
	getLocale(IChart chart, Format encoder)
	{
		// With a null encoder, the chart's locale is the first candidate.
		Locale loc = null;
		if (encoder != null)
			loc = encoder.getLocale();

		if (loc == null)
			loc = chart.getLocale();

		if (loc == null)
			loc = Locale.getDefault();

		return loc;
	}

	/**
	 * Only the exact lowercase strings count; for example, weight "bold" with style "italic" gives
	 * "bold+italic", while weight "Bold" gives "plain".
	 */
	protected static String
	convertStyle(String weight, String style)
	{
		boolean bold = "bold".equals(weight);
		boolean italic = "italic".equals(style);
		if (bold && italic)
			return "bold+italic";
		if (bold)
			return "bold";
		if (italic)
			return "italic";
		return "plain";
	}

	private static final ElxLoggerJ m_Log = ElxLoggerJ.getLogger(AbstractChartRenderer.class);
	/**
	 * Script failures go to the shared "JavaScript" logger rather than this class's logger.
	 */
	private static final ElxLoggerJ m_JSLog = ElxLoggerJ.getLogger("JavaScript");
	
	protected static void
	processScript(Object cxt, JFreeChart chart, Script script)
	{
		// Returns before any engine is created.
		if (!Script.notEmpty(script))
			return;	// nothing to do
		
		JavaScriptEngine js = new LocalJavaScriptEngine();
		// The chart is pushed as the scope so the script can use its members directly, and the
		// caller's context is bound as "cxt".
		js.pushScope(js.toScriptable(chart));
		js.declareBean("cxt", cxt);
		try {
			String scr = script.getText();
			// Rewrite references to the old package of CustomDrawingSupplier.
			if (scr.indexOf("ui.CustomDrawingSupplier") >= 0) {
				m_Log.warn("Use of deprecated class: "
					+ "com.alvator.chart2.ui.CustomDrawingSupplier. " +
					"Change .ui. to .custom.");
				scr = scr.replace("ui.CustomDrawingSupplier", "custom.CustomDrawingSupplier");
			}

			js.evaluate("on-configure", scr);

		} catch (ScriptException e) {
			m_JSLog.warn("on-configure error: " + e, e);

			// Logs each cause down the chain; the exception is not rethrown, so a failing script
			// still lets the chart be returned.
			Throwable ex = e.getCause();
			while (ex != null) {
				m_JSLog.warn("Cause: " + ex, ex);
				ex = ex.getCause();
			}

		} finally {
			// Runs on both success and failure, so the scope pushed above is popped and the engine
			// disposed.
			js.popScope();
			js.dispose();
		}
	}
}
