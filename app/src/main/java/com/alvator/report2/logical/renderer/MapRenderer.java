package com.alvator.report2.logical.renderer;

import com.alvator.arch.Elixir;
import com.alvator.arch.ElxLoggerJ;
import com.alvator.data2.ArgumentMap;
import com.alvator.graphics.Graphics2DWrapper;
import com.alvator.graphics.IGraphics2D;
import com.alvator.js.BasicScope;
import com.alvator.js.PrivilegedJavaProxy;
import com.alvator.js.ScriptException;
import com.alvator.js.ScriptManager;
import com.alvator.map.model.MapFile;
import com.alvator.map.sax.MapFileLoader;
import com.alvator.report2.logical.LogicalRenderContext;
import com.alvator.report2.logical.ReportSubstitution;
import com.alvator.report2.logical.model.Image;
import com.alvator.report2.logical.model.Rectangle;
import com.alvator.report2.raw.model.MapElement;
import com.alvator.report2.raw.model.RawModelElement;
import com.alvator.report2.raw.model.Script;
import com.alvator.repository.RMLFileObject;
import com.alvator.repository.RMLRepository;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Render map logical.
 *
 */
public class MapRenderer extends BasicLogicalRenderer
{
	/**
	 * Overrides render.
	 * 
	 * @see com.alvator.report2.logical.renderer.ILogicalRenderer#render(LogicalRenderContext,
	 *      RawModelElement)
	 */
	public void render(LogicalRenderContext context, RawModelElement element)
	{
		// Any Throwable during map rendering is logged and swallowed, so one broken map never
		// stops the report; the rectangle is then not added.
		MapElement raw = (MapElement)element;
		if (raw.isVisible())
		{
			try
			{
				ReportSubstitution rs = new ReportSubstitution();

				Rectangle rect = buildRect(raw);

				rect.setCurvedClip(true);
				// Unlike lines and RTF, the map clips to the padded area as well as curved
				// corners.
				rect.setPaddedClip(true);

				Image image = new Image();
				image.setRaw(raw);
				
				insetBorder(raw, image);
				
				// Clip, Left and Top keep the map bitmap at its natural scale, anchored to the top
				// left of the element.
				image.setSizeMode("Clip");
				image.setHorizontalAlign("Left");
				image.setVerticalAlign("Top");
		
				Script script = raw.getScript();
				// A script draws over the loaded map; without a script the plain map bitmap is
				// used.
				if (!Script.isEmpty(script))
					drawScriptedImage(context, raw, image, script, rs);
				else
					loadMap(context, raw, image, rs);
				
				rect.addLogicalElement(image);
				context.addElement(rect);
			}
			catch (Throwable x)
			{
				m_Log.error("Can't render map " + raw.getName() + ": " 
					+ x.getMessage());
				m_Log.warn("Stack Trace", x);
			}
		}
	}

	/**
	 * Creates Image from MapElement with Script.
	 * 
	 * @param context
	 *            the context.
	 * @param raw
	 *            the raw.
	 * @param image
	 *            the Image.
	 * @param script
	 *            the script.
	 * 
	 * @throws IOException
	 *             on I/O error.
	 */
	private void drawScriptedImage(LogicalRenderContext context,
		MapElement raw, Image image, Script script, ReportSubstitution rs)
		throws IOException
	{
		// The map is painted first, so the script draws on top of the finished bitmap.
		java.awt.Rectangle plotRect = loadMap(context, raw, image, rs);
		// On load failure no bitmap exists to draw on, so the script is not run.
		if (raw.isLoadError())
		{
			m_Log.warn("Load map error" + raw.getName());
			return;
		}

		java.awt.Image img = image.getImage();
		Graphics2D g2d = (Graphics2D)img.getGraphics();
		try
		{
			// Dimensions come from the bitmap in pixels; the script sees rc as the whole bitmap
			// and plotrc as the map's plot area.
			int h = img.getHeight(null);
			int w = img.getWidth(null);

			Map<String, Object> compVars = new HashMap<String, Object>();
			// The script receives a proxied wrapper, not the raw Graphics2D.
			IGraphics2D g = PrivilegedJavaProxy.getProxy(IGraphics2D.class,
				new Graphics2DWrapper(g2d));
			java.awt.Rectangle rc = new java.awt.Rectangle(0, 0, w, h);
			compVars.put("g", g);
			compVars.put("rc", rc);
			compVars.put("plotrc", plotRect);
			BasicScope engine = new BasicScope(compVars);
			// Report substitution values are merged into the script text before it runs.
			execute(engine, "MapPaint", ArgumentMap.substitute(script.getText(), rs));

			/* Give the picture a unique name. */
			image.setPicture(image.getPicture() + i++);
		}
		finally
		{
			if (g2d != null)
				g2d.dispose();
		}
	}
	
	/**
	 * Executes a JavaScript.
	 * 
	 * @param engine
	 *            the engine.
	 * @param name
	 *            the name of function.
	 * @param script
	 *            the script.
	 * 
	 * @return the return value.
	 */
	public Object execute(BasicScope engine, String name, String script)
	{
		// Script errors are logged to the JavaScript log and give null, so a bad script leaves the
		// map as painted.
		try 
		{
			List<org.mozilla.javascript.Scriptable> objs = new ArrayList<org.mozilla.javascript.Scriptable>();
			objs.add(engine);
			return new ScriptManager(name).evaluate(objs, script, name);
		}
		catch (ScriptException x) 
		{
			m_JSLog.warn(name + ": " + x);
			return null;
		}
	}

	/**
	 * Loads map.
	 * 
	 * @param context
	 *            the context.
	 * @param raw
	 *            the raw.
	 * @param image
	 *            the Image.
	 * 
	 * @return the plot rectangle of the map view, or null if the map can't be loaded
	 */
	public static java.awt.Rectangle loadMap(LogicalRenderContext context, MapElement raw,
		Image image, ReportSubstitution rs)
	{
		// Returns null and marks the element as a load error when the file is missing or
		// unreadable.
		RMLRepository rmlRepository = Elixir.get(RMLRepository.class);
		RMLFileObject obj = rmlRepository.getFileJ(raw.getMapFile());
		MapFile ms = null;
		if (obj != null)
		{
			try
			{				
				ms = MapFileLoader.readMap(obj);
			}
			catch (IOException x)
			{
				raw.setLoadError(true);
				m_Log.error("Unable to load mapfile \"" + 
					raw.getMapFile() + "\": " + x, x);
				return null;
			}
		}
		
		if (ms != null)
		{
			ReportMapView mapView = new ReportMapView(context, raw, ms, rs);
			mapView.refresh();

			/* Draw map is 20x smaller */
			int w = image.getWidth() / 20;
			int h = image.getHeight() / 20;

			BufferedImage bimg = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g2d = (Graphics2D)bimg.getGraphics();
			mapView.paint(g2d, new Dimension(w, h));
			g2d.dispose();
			image.setImage(bimg);

			return mapView.getPlotRect();
		}

		raw.setLoadError(true);
		return null;
	}

	/**
	 * Overrides getLog.
	 * 
	 * @see com.alvator.report2.logical.renderer.BasicLogicalRenderer#getLog()
	 */
	@Override
	protected ElxLoggerJ getLog()
	{
		return m_Log;
	}

	/** The log. */
	private static ElxLoggerJ m_Log = ElxLoggerJ.getLogger(MapRenderer.class);

	/**
	 * Get uniqueness.
	 */
	public static long i = 0;

	/* Log for JavaScript messages */
	private static final ElxLoggerJ m_JSLog = ElxLoggerJ.getLogger("JavaScript");
}
