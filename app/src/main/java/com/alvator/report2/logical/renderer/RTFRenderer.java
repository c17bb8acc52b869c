/*
 * Renders a visible RTF element either as a bitmap Image or as a Glint byte stream, placed inside
 * a parent Rectangle built from the raw element. The RTF text is the control source data with
 * context values substituted between the START_RTF and END_RTF tokens. When the element can grow
 * or shrink, its height is first measured by walking the parsed group tree on a scratch graphics.
 * The inner rectangle is resized before either output is made. The parent rectangle is added to
 * the context even when parsing fails.
 */
package com.alvator.report2.logical.renderer;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.glint.GlintOutput;
import com.alvator.glint.IGlint;
import com.alvator.report2.data.ControlSourceProcessor;
import com.alvator.report2.logical.LogicalRenderContext;
import com.alvator.report2.logical.RenderUtil;
import com.alvator.report2.logical.model.ByteArray;
import com.alvator.report2.logical.model.Glint;
import com.alvator.report2.logical.model.Image;
import com.alvator.report2.logical.model.Rectangle;
import com.alvator.report2.raw.constants.Alignment;
import com.alvator.report2.raw.model.RTF;
import com.alvator.report2.raw.model.RawModelElement;
import com.alvator.report2.util.ContextSubstitution;
import com.alvator.rtf.RtfGraphicsWalker;
import com.alvator.rtf.RtfGroup;
import com.alvator.rtf.RtfReader;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Renders an RTF element into a logical element.
 * 
 */
public class RTFRenderer extends BasicLogicalRenderer
{
	/**
	 * Overrides render.
	 * 
	 * @see com.alvator.report2.logical.renderer.ILogicalRenderer#render(LogicalRenderContext,
	 *      RawModelElement)
	 */
	public void render(LogicalRenderContext context, RawModelElement element)
	{
		RTF raw = (RTF)element;
		if (raw.isVisible())
		{
			// Substitute context values into the RTF source
			String source = ContextSubstitution.substitute(context,
				String.valueOf(ControlSourceProcessor.getData(raw.getControlSource())),
				START_RTF, END_RTF);

			// rect is never added anywhere; after insetBorder, its bounds only size the image or
			// glint, while parentRect is the container that reaches the context.
			Rectangle rect =new Rectangle();
			Rectangle parentRect = buildRect(raw);
			insetBorder(raw, rect);
			try
			{
				RtfGroup root = null;
				// The source is parsed only when sizing or image output needs it; root otherwise
				// stays null, and the glint branch passes the raw text instead.
				if (raw.isGrowable() || raw.isShrinkable())
				{
					root = getRoot(source);

					/* Measure the RTF height on a 1x1 scratch image */
					BufferedImage bimg = new BufferedImage(1, 1,
						BufferedImage.TYPE_INT_ARGB);
					Graphics2D g2d = (Graphics2D)bimg.getGraphics();
					g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
						RenderingHints.VALUE_ANTIALIAS_ON);
					g2d.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS,
						RenderingHints.VALUE_FRACTIONALMETRICS_ON);
					// Widths and heights are divided by 20 for the walker and multiplied back by
					// 20 afterwards; for example, a measured bottom of 50.25 becomes a height of
					// 1005.
					float calc = getHeight(g2d, root, rect.getWidth() / 20);
					g2d.dispose();
					bimg.flush();

					// The height changes only when calc differs from existing and the matching
					// growable or shrinkable flag is set; an equal value leaves it untouched.
					int existing = rect.getHeight() / 20;
					if (calc > existing && element.isGrowable())
					{
						rect.setHeight((int)Math.ceil(calc * 20));
					}
					else if (calc < existing && element.isShrinkable())
					{
						rect.setHeight((int)Math.ceil(calc * 20));
					}
				}
	
				// RTF rendered as a logical image
				if (raw.isShowAsImage())
				{	
					// Parsing is skipped if the sizing step already built the tree.
					if (root == null)
						root = getRoot(source);

					int w = rect.getWidth() / 20;
					int h = rect.getHeight() / 20;

					// Resolutions below 72 are raised to 72, so the bitmap is never smaller than w
					// by h; with res 144, w 100 and h 50, it is 200 by 100 pixels.
					int res = raw.getImageResolution();
					if (res < 72)
						res = 72;
					
					//scale image according to resolution
					int scaledWidth = w * res / 72;
					int scaledHeight = h * res / 72;

					BufferedImage bimg = new BufferedImage(scaledWidth, scaledHeight,
						BufferedImage.TYPE_INT_ARGB);

					Graphics2D g2d = (Graphics2D)bimg.getGraphics();
					g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
						RenderingHints.VALUE_ANTIALIAS_ON);
					g2d.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS,
						RenderingHints.VALUE_FRACTIONALMETRICS_ON);

					// The clip is set before scaling, so it is in bitmap pixels, while the walker
					// draws in the unscaled w by h space.
					g2d.clipRect(0, 0, scaledWidth, scaledHeight);
					g2d.scale(res/72.0, res/72.0);

					java.awt.Rectangle unscaledRect = new java.awt.Rectangle(0, 0, w, h);
					RtfGraphicsWalker visitor = new RtfGraphicsWalker(unscaledRect, g2d);
					root.walk(visitor);
					g2d.dispose();
					bimg.flush();

					// The image takes rect's model-unit bounds, not the bitmap's pixel size.
					Image img = new Image();
					img.setLeft(rect.getLeft());
					img.setTop(rect.getTop());
					img.setWidth(rect.getWidth());
					img.setHeight(rect.getHeight());
					img.setRaw(raw);
					img.setPicture("RTFImage");
					img.setSizeMode("Zoom");
					img.setHorizontalAlign(Alignment.CENTER.NAME);
					img.setVerticalAlign(Alignment.CENTER.NAME);
					img.setImage(bimg);
					parentRect.addLogicalElement(img);
					// This is called after the child is added, so it sees the child with its
					// measured height.
					RenderUtil.growShrinkRectangle(parentRect);
				}
				else
				{
					Glint glint = new Glint();
					glint.setLeft(rect.getLeft());
					glint.setTop(rect.getTop());
					glint.setWidth(rect.getWidth());
					glint.setHeight(rect.getHeight());
					glint.setRaw(raw);
					glint.setImageResolution(raw.getImageResolution());
	
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					IGlint output = new GlintOutput(baos);
					// The glint is sized in rect's model units without dividing by 20, and it is
					// given the source text rather than the parsed tree.
					output.init(rect.getWidth(), rect.getHeight(), 1);
					output.drawRTF(0, 0, rect.getWidth(), rect.getHeight(),
						source);
					output.flush();
					ByteArray ba = new ByteArray();
					ba.setBytes(baos.toByteArray());
					glint.setByteArray(ba);
					parentRect.addLogicalElement(glint);
					RenderUtil.growShrinkRectangle(parentRect);
				}
			}
			catch (IOException x)
			{
				// Only IOException is caught here; parentRect is still added below, possibly
				// without a child.
				m_Log.warn("Can't load RTF: " + x, x);
			}
			context.addElement(parentRect);
		}
	}
	
	/**
	 * Creates the group off the RTF text
	 * 
	 * @param data
	 *            the RTF string.
	 * @return root of tree
	 * @throws IOException
	 *             on I/O error.
	 */
	private RtfGroup getRoot(String data) throws IOException
	{
		RtfGroup root;
		// The whole text is encoded as UTF-8 bytes in memory for the RtfReader.
		byte rtf[] = data.getBytes("UTF-8");
		ByteArrayInputStream in = new ByteArrayInputStream(rtf);
		RtfReader reader = new RtfReader(in);	
		root = reader.getTreeRoot();
		return root;
	}

	public float getHeight(Graphics2D g2d, RtfGroup root, int width)
	{
		// The height is Integer.MAX_VALUE so the text is never cut short; the walker gets a third
		// argument of true, and getBottom after the walk is the measured height.
		java.awt.Rectangle rc = new java.awt.Rectangle(0, 0, width, Integer.MAX_VALUE);
		
		RtfGraphicsWalker visitor = new RtfGraphicsWalker(rc, g2d, true);
		root.walk(visitor);
		
		return visitor.getBottom();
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

	/** Token for start of RTF markup.  */
	public static final String START_RTF = "$\\{";

	/** Token for end of RTF markup. */
	public static final String END_RTF = "\\}";

	/** The log. */
	private static ElxLoggerJ m_Log = ElxLoggerJ.getLogger(RTFRenderer.class);
}
