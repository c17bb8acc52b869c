/*
 * Turns a raw SVG element into a logical SVG and adds it to the render context, wrapped in a
 * logical rectangle when the element shows a border or a visible background. The document comes
 * from inlined JDOM when present, otherwise from the element's location after substitution. There
 * a .wmf file is transcoded to SVG by Batik and anything else is loaded from the URI. Load
 * failures are logged and leave a null document. Dynamic SVGs then have every text node rewritten
 * through the context substitution.
 */
package com.alvator.report2.logical.renderer;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.arch.util.URLLoader;
import com.alvator.arch.util.URLUtil;
import com.alvator.data2.ArgumentMap;
import com.alvator.jdom.Document;
import com.alvator.report2.logical.LogicalRenderContext;
import com.alvator.report2.logical.RenderStack;
import com.alvator.report2.logical.ReportSubstitution;
import com.alvator.report2.logical.model.Rectangle;
import com.alvator.report2.raw.model.RawElement;
import com.alvator.report2.raw.model.RawModelElement;
import com.alvator.report2.raw.model.SVG;
import com.alvator.report2.util.ContextSubstitution;
import com.alvator.repository.RMLFileObject;
import com.alvator.svg.ElxSVGFactory;
import com.alvator.ui.StandardColor;
import com.alvator.util.FileUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.transcoder.TranscoderOutput;
import org.apache.batik.transcoder.wmf.tosvg.WMFTranscoder;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.svg.SVGDocument;

public class SVGRenderer extends BasicLogicalRenderer
	{
	@Override
	public void render(LogicalRenderContext context, RawModelElement re)
		{
		SVG svgElement = (SVG)re;
		if (svgElement.isVisible())
			{
			// Create LogicalRectangle if any border else just create LogicalSVG
			Rectangle rectangle = buildRect(svgElement);
			com.alvator.report2.logical.model.SVG logicalSVG = new com.alvator.report2.logical.model.SVG();
			if (rectangle != null)
				{
				// With a wrapping rectangle the SVG is inset by the border and the rectangle clips
				// to its curved outline; without one the SVG takes the element's bounds itself.
				insetBorder(svgElement, logicalSVG);
				rectangle.setCurvedClip(true);
				}
			else
				copyRectAttrs(svgElement, logicalSVG);
			copyBackgroundAttrs(svgElement, logicalSVG);
			// Resolution is floored at 72, so a setting of 50 renders at 72 while 150 is kept.
			logicalSVG.setImageResolution(Math.max(72, svgElement.getImageResolution()));

			// Create SVG content
			SVGDocument document = buildSVGContent(context, svgElement);
			// Only dynamic SVGs have their text nodes substituted from the render context; a null
			// document from a failed load is skipped.
			if (svgElement.isDynamic() && document != null)
				adjustDocument(context, document);
			logicalSVG.setDocument(document);
			if (rectangle != null)
				{
				rectangle.addLogicalElement(logicalSVG);
				context.addElement(rectangle);
				}
			else
				{
				// Only the unwrapped SVG is linked to its raw element.
				logicalSVG.setRaw(svgElement);
				context.addElement(logicalSVG);
				}
			}
		}

	protected SVGDocument buildSVGContent(LogicalRenderContext context, SVG svg)
		{
		// See if data was inlined
		Document doc = svg.getDocument();
		if (doc != null)
			{
			try
				{
				return ElxSVGFactory.buildFromJDOM(doc);
				}
			catch (Exception e)
				{
				m_Log.error("Unable to convert JDOM to SVGDocument: " + e, e);
				return null;
				}
			}

		String uri = svg.getLocation();
		if (uri == null)
			{
			m_Log.error("No SVG Location found");
			return null;
			}
		else
			{
			// Expand substitutions
			ReportSubstitution sub = new ReportSubstitution();
			// Trimmed after substitution so trailing spaces do not defeat the .wmf suffix test.
			uri = ArgumentMap.substitute(uri, sub).trim();
			if (uri.endsWith(".wmf"))
				{
				// Special code for WMF
				InputStream is = null;
				try
					{
					is = getInputStream(uri);
					TranscoderInput ti = new TranscoderInput(is);
					TranscoderOutput to = new TranscoderOutput();
					new WMFTranscoder().transcode(ti, to);
					return (SVGDocument)to.getDocument();
					}
				catch (Exception e)
					{
					m_Log.error("Error reading WMF: " + e, e);
					return null;
					}
				finally
					{
					// Closes the stream on every exit, including when transcoding throws.
					FileUtil.close(is);
					}
				}
			else
				{
				try
					{
					return ElxSVGFactory.buildFromURI(uri);
					}
				catch (Exception e)
					{
					m_Log.error("Error reading SVG (" + uri + "): " + e, e);
					}
				}
			}
		return null;
		}

	private static InputStream getInputStream(String uri) throws IOException
		{
		InputStream is = null;
		// Absolute URLs are read directly; anything else is looked up as a file of the report
		// currently on the render stack, and a miss is logged and returns null.
		if (URLUtil.isURL(uri))
			{
			is = URLLoader.getInputStream(uri);
			}
		else
			{
			RMLFileObject rfo = RenderStack.current().getFile(uri);
			if (rfo != null)
				{
				is = rfo.getInputStream();
				}
			else
				{
				m_Log.error("Location not found: " + uri);
				}
			}
		return is;
		}

	protected Rectangle buildRect(SVG svg)
		{
		String style = svg.getBorderStyle();
		// A border counts unless the style is missing or "Transparent". Failing that, any
		// background alpha above zero still calls for the rectangle, so a null style with a fully
		// transparent background gives null.
		boolean bdr = style != null && style.equals("Transparent") == false;
		if (bdr == false)
			{
			bdr = StandardColor.lookup(svg.getBackgroundColor()).getAlpha() > 0;
			}
		if (bdr)
			return BasicLogicalRenderer.buildRect(svg);
		return null;
		}

	protected void adjustDocument(LogicalRenderContext context, SVGDocument doc)
		{
		Element root = doc.getDocumentElement();
		adjustElement(context, root);
		}

	protected void adjustElement(LogicalRenderContext context, Element root)
		{
		NodeList nodelist = root.getChildNodes();
		// Recurses into child elements depth first and substitutes text nodes in place; other node
		// types are left unchanged.
		for (int i = 0, z = nodelist.getLength(); i < z; i++)
			{
			Node node = nodelist.item(i);
			if (node instanceof Element)
				adjustElement(context, (Element)node);
			if (node.getNodeType() == Node.TEXT_NODE)
				adjustTextNode(context, node);
			}
		}

	protected void adjustTextNode(LogicalRenderContext context, Node tnode)
		{
		String text = tnode.getNodeValue();
		tnode.setNodeValue(ContextSubstitution.substitute(context, text));
		}

	public void copyBackgroundAttrs(RawElement in, com.alvator.report2.logical.model.SVG out)
		{
		out.setBackgroundColor(in.getBackgroundColor());
		}

	@Override
	protected ElxLoggerJ getLog()
		{
		return m_Log;
		}

	private static ElxLoggerJ m_Log = ElxLoggerJ.getLogger(SVGRenderer.class);

	protected URL m_URL;
	}
