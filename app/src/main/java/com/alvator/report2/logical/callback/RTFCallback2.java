/*
 * Draws an element's RTF content, either into an image or through the context's glint, and can
 * resize the element to fit its text. render reads the control-source text, fills placeholders
 * between START_RTF and END_RTF, and parses it only when it needs measuring or image output.
 * renderDesign keeps the parsed tree, or the exception, in the element's cached render, so later
 * design repaints skip parsing. Layouts use one twentieth of the context's units.
 */
package com.alvator.report2.logical.callback;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.arch.util.URLLoader;
import com.alvator.glint.IGlint;
import com.alvator.report2.data.ControlSourceProcessor;
import com.alvator.report2.raw.model.CallbackElement;
import com.alvator.report2.raw.model.ControlSource;
import com.alvator.rtf.RtfGraphicsWalker;
import com.alvator.rtf.RtfGroup;
import com.alvator.rtf.RtfReader;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public class RTFCallback2 implements Callback
 	{
	public static final String START_RTF = "$\\{";
	public static final String END_RTF = "\\}";

 	public void render(CallbackElement elem, CallbackContext context)
		{
		Dimension size = context.getSize();
		// Converts the context size to walker units. For example, 2000 x 400 becomes 100 x 20.
		// Anything under 20 units in either direction draws nothing.
		int width = size.width / 20;
		int height = size.height / 20;
		if (width <= 0 || height <= 0)
			{ return; }

		try
			{
			// String.valueOf turns null data into the text "null" before substitution.
			String rtfString = context.substitute(String.valueOf(ControlSourceProcessor.getData(elem.getControlSource())), START_RTF, END_RTF);
			RtfGroup root = null;
			if (elem.isGrowable() || elem.isShrinkable())
				{
				root = getRoot(rtfString);

				// A 1x1 image is enough for measuring. The walker only needs a Graphics2D whose
				// rendering hints match the real drawing, so the text metrics agree.
				BufferedImage image = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
				Graphics2D g2d = (Graphics2D) image.getGraphics();
				g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				g2d.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);

				// Walk the tree to determine the height.
				float newlyCalculatedHeight = getHeight(g2d, root, width);
				g2d.dispose();
				image.flush();

				// The height changes only in the direction the element allows. For example, a
				// measured height of 37.2 against 30 gives 38 and sets the context height to 760
				// when the element is growable. Against 50 it shrinks to 38 only when it is
				// shrinkable.
				if ((newlyCalculatedHeight > height) && elem.isGrowable())
					{
					// Grow
					height = (int)Math.ceil(newlyCalculatedHeight);
					context.setHeight(height * 20);
					}
				else if ((newlyCalculatedHeight < height) && elem.isShrinkable())
					{
					// Shrink
					height = (int)Math.ceil(newlyCalculatedHeight);
					context.setHeight(height * 20);
					}
				}

			if (context.showAsImage())
				{
				// The tree is parsed here only if the grow/shrink pass did not already parse it.
				if (root == null)
					{ root = getRoot(rtfString); }

				int dpi = elem.getImageResolution();
				if (dpi < 72) dpi = 72;
				// The image is sized for the chosen resolution, and the matching scale below lets
				// the walker keep drawing in point-sized units. At 144 dpi a width of 100 gives
				// 200 pixels and a scale of 2.0. Resolutions below 72 are raised to 72.
				int imageWidth = width * dpi / 72;
				int imageHeight = height * dpi / 72;
				
				BufferedImage image = new BufferedImage(imageWidth, imageHeight, BufferedImage.TYPE_INT_ARGB);
				Graphics2D g2d = (Graphics2D) image.getGraphics();
				g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				g2d.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
				g2d.clipRect(0, 0, imageWidth, imageHeight);
				double scale = (double)dpi / (double)72;
				g2d.scale(scale, scale);

				Rectangle rect = new Rectangle(0, 0, width, height);
				RtfGraphicsWalker walker = new RtfGraphicsWalker(rect, g2d);
				root.walk(walker);
				g2d.dispose();
				image.flush();
				context.setImage(image);
				}
			else
				{
				IGlint g2d = context.getGlint();
				// The raw RTF text goes to the glint, not the parsed tree. The size is multiplied
				// back by 20, so any remainder lost in the division at the top is dropped here
				// too.
				g2d.drawRTF(0, 0, width * 20, height * 20, rtfString);
				g2d.flush();
				}
			}
		catch (Exception e)
			{
			// Failures are only logged, so the caller sees no error. Any height change made before
			// the failure stays in the context.
			m_Log.error(e.toString());
			e.printStackTrace();
			}
		}

	private RtfGroup getRoot(String rtfString) throws IOException
		{
		byte[] bytes = rtfString.getBytes("UTF-8");
		ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
		RtfReader reader = new RtfReader(bais);
		return reader.getTreeRoot();
		}

	/**
	 * Lays the tree out in a rectangle with unbounded height and returns where the walker's output
	 * ended. render uses that bottom as the content height.
	 */
	private float getHeight(Graphics2D g2d, RtfGroup root, int width)
		{
		Rectangle hRect = new Rectangle(0, 0, width, Integer.MAX_VALUE);
		RtfGraphicsWalker walker = new RtfGraphicsWalker(hRect, g2d, true);
		root.walk(walker);

		return walker.getBottom();
		}

 	public void renderDesign(CallbackElement elem, Graphics2D g2d, Rectangle rect)
		{
		if (rect.width <= 0 || rect.height <= 0)
			{ return; }

		ControlSource cs = elem.getControlSource();
		try
			{
			// The cached render has three states. An RtfGroup is redrawn directly. Null means the
			// source is parsed now, then drawn and cached. Anything else, such as a cached
			// exception, goes straight to the name placeholder, so a failed source is not parsed
			// again on each repaint.
			Object cachedRender = elem.getCachedRender();
			if (cachedRender instanceof RtfGroup)
				{
				Shape clip = g2d.getClip();
				g2d.clip(rect);

				// The Graphics2D is scaled by 20 while the rectangle is divided by 20, so the
				// walker works in the same units as render. The 0.05 scale below undoes it.
				g2d.scale(20.0, 20.0);
				Rectangle imgRect = new Rectangle(rect.x / 20,
						rect.y / 20,
						rect.width / 20,
						rect.height / 20);

				RtfGraphicsWalker walker = new RtfGraphicsWalker(imgRect, g2d);
				RtfGroup root = (RtfGroup)cachedRender;
				root.walk(walker);
				g2d.scale(0.05, 0.05);

				g2d.setClip(clip);
				return;
				}
			else if (cachedRender == null)
				{
				InputStream isRtf = null;

				String type = cs.getType().intern();
				// Interning the type string lets the identity comparison with the literal "URL"
				// match equal text.
				if (("URL" == type))
					{
					isRtf = URLLoader.getInputStream(cs.getURL());
					}
				else
					{
					byte[] bytes = cs.getText().getBytes("UTF-8");
					isRtf = new ByteArrayInputStream(bytes);
					}

				// A null stream from the URL loader falls through to the placeholder without
				// caching anything, so the next repaint tries again.
				if (isRtf != null)
					{
					RtfGroup root;
					try
						{
						RtfReader reader = new RtfReader(isRtf);
						root = reader.getTreeRoot();
						}
					finally
						{
						isRtf.close();
						}

					Shape clip = g2d.getClip();
					g2d.clip(rect);

					g2d.scale(20.0, 20.0);
					try
						{
						Rectangle imgRect = new Rectangle(rect.x / 20,
								rect.y / 20,
								rect.width / 20,
								rect.height / 20);
						RtfGraphicsWalker walker = new RtfGraphicsWalker(imgRect, g2d);
						root.walk(walker);

						// The tree is cached only after a walk that completed. The finally block
						// restores the scale and clip even when the walk throws.
						elem.setCachedRender(root);
						}
					finally
						{
						g2d.scale(0.05, 0.05);
						g2d.setClip(clip);
						}
					return;
					}
				}
			}
		catch (Exception e)
			{
			m_Log.warn("Can't renderDesign: " + e, e);
			// Caching the exception makes later calls skip straight to the placeholder.
			elem.setCachedRender(e);
			}
		String name = cs.getDisplayNameValue();
		g2d.setColor(Color.black);
		Shape clip = g2d.getClip();
		g2d.clip(rect);
		// The placeholder label is drawn at 12 points in the scaled space, relative to the
		// element's corner. The scale, translation and clip are undone in reverse order
		// afterwards.
		g2d.translate(rect.x, rect.y);

		g2d.scale(20.0, 20.0);
		// FIXME scale the display to the text
		final Font font = new Font("SansSerif", Font.PLAIN, 12);
		g2d.setFont(font);
		int col = 0;
		int row = 0 + g2d.getFontMetrics().getAscent();
		g2d.drawString("RTF: " + name, col, row);
		g2d.scale(0.05, 0.05);

		g2d.translate(-rect.x, -rect.y);
		g2d.setClip(clip);
		}

 	///////////////////////
 	/// Debugging		///
 	/////////////////////

 	protected ElxLoggerJ getLog()
 		{ return m_Log; }

	private static ElxLoggerJ m_Log = ElxLoggerJ.getLogger(RTFCallback2.class);

 	}
