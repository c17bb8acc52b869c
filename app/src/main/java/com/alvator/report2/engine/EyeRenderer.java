/*
 * Renders logical report pages into an Eye glint document, following the report lifecycle.
 * startReport creates the Eye and copies recognised print parameters into it; startPageSequence
 * and addPage render pages; endReport writes the last page total, attaches the root TOC and closes
 * the Eye. Each page draws its watermark, header, body and footer inside a clip, shifting the
 * glint origin and undoing each shift before it returns. A string resource for the page total goes
 * to each page's render context before its value is set, and is filled in later with the last page
 * number rendered. GlintTranslator keeps the running offsets so stacked body parts and columns can
 * be undone together.
 */
package com.alvator.report2.engine;

import com.alvator.arch.MimeType;
import com.alvator.arch.MimeTypes;
import com.alvator.arch.StringUtil;
import com.alvator.glint.Color;
import com.alvator.glint.Eye;
import com.alvator.glint.GlintRenderContext;
import com.alvator.glint.GraphicsCodes;
import com.alvator.glint.IGlint;
import com.alvator.glint.Pen;
import com.alvator.glint.PrintAttributes;
import com.alvator.glint.TOC;
import com.alvator.glint.g2d.GlintGraphics2D;
import com.alvator.report2.RenderException;
import com.alvator.report2.logical.RenderUtil;
import com.alvator.report2.logical.model.Body;
import com.alvator.report2.logical.model.BodyPart;
import com.alvator.report2.logical.model.Column;
import com.alvator.report2.logical.model.Columns;
import com.alvator.report2.logical.model.Detail;
import com.alvator.report2.logical.model.GroupFooter;
import com.alvator.report2.logical.model.ITOCElement;
import com.alvator.report2.logical.model.LogicalElement;
import com.alvator.report2.logical.model.LogicalElementHolder;
import com.alvator.report2.logical.model.LogicalReport;
import com.alvator.report2.logical.model.Page;
import com.alvator.report2.logical.model.PageFooter;
import com.alvator.report2.logical.model.PageHeader;
import com.alvator.report2.logical.model.PageSequence;
import com.alvator.report2.logical.model.ReportFooter;
import com.alvator.report2.physical.PhysicalRenderContext;
import com.alvator.report2.physical.glint.ImageRenderer;
import com.alvator.report2.physical.renderer.IPhysicalRenderer;
import com.alvator.report2.print.PrintAttribute;
import com.alvator.report2.raw.model.PageSetup;
import com.alvator.report2.raw.model.Parameter;
import com.alvator.ui.StandardColor;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;

public class EyeRenderer extends com.alvator.report2.physical.PhysicalRenderer implements GraphicsCodes
{
	protected Eye m_Eye;
	protected PageSequence m_CurrentPS;
	/**
	 * Page number of the most recently rendered page; it is written into the total string when a
	 * sequence restarts numbering or the report ends.
	 */
	protected int m_PageCount;
	/**
	 * String resource that receives the page total. It is redefined for each sequence that
	 * restarts numbering and stays null when totals are disabled.
	 */
	protected IGlint.StringId m_TotalId;
	protected boolean m_ShareImages;
	/**
	 * Must be set before startReport to have effect; when set, no total string is defined or
	 * written.
	 */
	protected boolean m_DisableTotalId;

	public EyeRenderer(boolean shareImages)
	{
		super(GlintPipeline.FACTORY);
		m_ShareImages = shareImages;
	}

	public void disableTotalId()
	{
		m_DisableTotalId = true;
	}

	public void disposeCache()
	{
		super.disposeCache();
	}

	public void startReport(PageSource src) throws RenderException
	{
		try
		{
			initEye(src.getLogicalReport(), m_ShareImages);
			PrintAttributes pa = new PrintAttributes();
			Iterator it = src.getRenderDetails().getParameterIterator();
			while (it.hasNext())
			{
				Parameter p = (Parameter)it.next();
				// Only parameters for which PrintAttribute.create returns non-null reach the Eye;
				// all others are dropped.
				if (PrintAttribute.create(p.getKey(), p.getValue()) != null)
				{
					pa.put(p.getKey(), p.getValue());
				}
			}
			m_Eye.setPrintAttributes(pa);
		}
		catch (IOException e)
		{
			throw new RenderException("Unable to initialize: "+e, e);
		}
		if (!m_DisableTotalId)
		{
			m_TotalId = m_Eye.getResourceManager().defineString();
		}
		super.startReport(src);
	}

	public void startPageSequence(PageSequence ps) throws RenderException
	{
		// When a later sequence restarts numbering, the previous run's total gets the last page
		// number seen and a fresh string is defined, so each numbering run shows its own total.
		// The first sequence keeps the string defined in startReport.
		if (m_CurrentPS != null && ps.isResetPageCount() && !m_DisableTotalId)
		{
			writePageTotal();
			m_TotalId = m_Eye.getResourceManager().defineString();
		}
		m_CurrentPS = ps;
		super.startPageSequence(ps);
	}

	public void addPage(Page page) throws RenderException
	{
		// A page wider than one sheet is rendered once per horizontal index; a count of 3 renders
		// indices 0, 1 and 2, always filling the background.
		int n = page.getPageSetup().getHorizontalPageCount();
		for (int i = 0; i < n; i++)
		{
			renderPage(page, i, true);
		}
	}

	public void endReport(PageSource src) throws RenderException
	{
		if (m_CurrentPS != null && !m_DisableTotalId)
		{
			writePageTotal();
		}
		// The final total and the TOC tree are stored before the base class finishes and the Eye
		// is closed.
		m_Eye.setTick(getRootTOC());
		super.endReport(src);
		try
		{
			m_Eye.close();
		}
		catch (IOException e)
		{
			throw new RenderException("Error closing: "+e, e);
		}
	}

	public MimeType getMimeType()
	{
		return MimeTypes.GLINT();
	}

	public Eye getEye()
	{
		return m_Eye;
	}

	public void renderPage(Page page, int horizontalPage, boolean fillBackground)
	{
		try
		{
			// The horizontal index is passed one-based, so index 0 becomes 1.
			GlintRenderContext context = new GlintRenderContext(this, horizontalPage+1, page, m_Eye, m_Cache, fillBackground);
			renderPage(context, page);
			context.dispose();
		}
		catch (IOException e)
		{
			throw new RenderException("Can't render page: "+e, e);
		}
	}

	public void renderPage(Page page, int horizontalPage, IGlint glint)
	{
		renderPage(page, horizontalPage, glint, true);
	}

	public void renderPage(Page page, int horizontalPage, IGlint glint, boolean fillBackground)
	{
		GlintRenderContext context = new GlintRenderContext(this, horizontalPage+1, page, glint, m_Cache, fillBackground);
		renderPage(context, page);
		context.dispose();
	}

	public BufferedImage renderPageToImage(Page page, int horizontalPage, int dpi, int imageType)
	{
		BufferedImage image = super.renderPageToImage(page, horizontalPage, dpi, imageType);
		// Clears the imageId of every cached ImageRenderer item after the image render, so no id
		// from this render is left in the cache.
		Collection values = m_Cache.values();
		Iterator it = values.iterator();
		while (it.hasNext())
		{
			Object val = it.next();
			if (val instanceof ImageRenderer.CacheItem)
			{
				((ImageRenderer.CacheItem)val).imageId = null;
			}
		}
		return image;
	}

	public void renderPage(Page page, int horizontalPage, Graphics graphics)
	{
		// The Graphics passed in must be a Graphics2D, otherwise the cast throws
		// ClassCastException.
		renderPage(page, horizontalPage, new GlintGraphics2D((Graphics2D)graphics));
	}

	public void renderPage(GlintRenderContext context, Page page)
	{
		context.setTotalId(m_TotalId);
		// Updated on every page, so the total always reflects the last page rendered.
		m_PageCount = page.getPageNumber();
		int selfOffsetY = 0;
		IGlint glint = context.getGlint();
		PageSetup setup = page.getPageSetup();
		int xOffset = setup.getLeft();
		int yOffset = setup.getTop();
		// Printable area is the page size minus margins; a width of 600 with left 50 and right 30
		// gives 520.
		int width = setup.getWidth() - setup.getLeft() - setup.getRight();
		int height = setup.getHeight() - setup.getTop() - setup.getBottom();
		Page watermarkPage = page.getWatermark();
		if (watermarkPage != null)
		{
			// The watermark is drawn first, recursively with the same context and before this
			// page's clip, so the page content paints over it.
			renderPage(context, watermarkPage);
		}
		// Only the clip includes the context's horizontal shift; the origin is moved by the
		// margins alone.
		glint.pushClip(xOffset + context.getHShift(), yOffset, width, height);
		if (xOffset != 0 || yOffset != 0)
		{
			glint.offsetOrigin(xOffset, yOffset);
		}
		PageHeader ph = page.getPageHeader();
		if (ph != null)
		{
			renderChunk2(context, ph);
			selfOffsetY = ph.getHeight();
			// Moves the origin down by the header height so the body starts below the header.
			glint.offsetOrigin(0, selfOffsetY);
		}
		Body body = page.getBody();
		if (body != null)
		{
			GlintTranslator translator = new GlintTranslator(context);
			renderBody(context, body, translator);
			// Undoes every offset the body parts added, returning the origin to just under the
			// header.
			translator.revert();
		}
		// With no header, selfOffsetY is still 0 and this shift does nothing.
		glint.offsetOrigin(0, -selfOffsetY);
		PageFooter pf = page.getPageFooter();
		if (pf != null)
		{
			int pfHeight = pf.getHeight();
			// Places the footer at the bottom of the printable area; height 800, top 40, bottom 40
			// and a footer of 60 give 660 below the top margin.
			selfOffsetY = setup.getHeight() - setup.getTop() - setup.getBottom() - pfHeight;
			glint.offsetOrigin(0, selfOffsetY);
			renderChunk2(context, pf);
			glint.offsetOrigin(0, -selfOffsetY);
		}
		// Restores the origin and clip so the glint is left as it was found.
		glint.offsetOrigin(-xOffset, -yOffset);
		glint.popClip();
	}

	protected void initEye(LogicalReport report, boolean shareImages) throws IOException
	{
		m_Eye = new Eye(report.getCaption(), shareImages);
	}

	protected void renderBody(GlintRenderContext context, Body body, GlintTranslator tx)
	{
		Iterator it = body.getBodyPartIterator();
		while (it.hasNext())
		{
			BodyPart bodyPart = (BodyPart)it.next();
			if (bodyPart instanceof Columns)
			{
				renderColumns(context, (Columns)bodyPart, tx);
			}
			else
			{
				renderChunk2(context, bodyPart);
				// Each part moves the origin down by its height plus spacing, stacking parts
				// vertically.
				tx.translate(0, bodyPart.getHeight()+bodyPart.getSpaceAfter());
			}
		}
	}

	protected void renderColumns(GlintRenderContext context, Columns columns, GlintTranslator tx)
	{
		// Columns sit side by side: after every column except the last, Y is reset and X advances
		// by its width plus spacing. The body then moves down by the tallest column, so column
		// heights of 100 and 150 advance it by 150.
		int maxHeight = 0;
		GlintTranslator colTx = new GlintTranslator(context);
		Iterator it = columns.getColumnIterator();
		while (it.hasNext())
		{
			Column column = (Column)it.next();
			renderColumn(context, column, colTx);
			maxHeight = Math.max(maxHeight, colTx.getY());
			if (it.hasNext())
			{
				int width = column.getWidth();
				int spaceAfter = column.getSpaceAfter();
				colTx.revertY();
				colTx.translate(width+spaceAfter, 0);
			}
		}
		colTx.revert();
		tx.translate(0, maxHeight);
	}

	protected void renderColumn(GlintRenderContext context, Column column, GlintTranslator tx)
	{
		Iterator it = column.getBodyPartIterator();
		while (it.hasNext())
		{
			BodyPart bodyPart = (BodyPart)it.next();
			renderChunk2(context, bodyPart);
			tx.translate(0, bodyPart.getHeight()+bodyPart.getSpaceAfter());
		}
	}

	protected void renderChunk2(GlintRenderContext context, LogicalElementHolder holder)
	{
		// The TOC entry is pushed before any drawing, so it records the holder's starting
		// position.
		if (holder instanceof ITOCElement && RenderUtil.isValidTOC(holder))
		{
			pushTOC(context, (ITOCElement)holder);
		}
		String url = holder.getURL();
		boolean hasUrl = StringUtil.notEmpty(url);
		String bg = holder.getBackgroundColor();
		boolean hasBg = StringUtil.notEmpty(bg);
		if (hasBg || hasUrl)
		{
			int width = holder.getWidth();
			int height = holder.getHeight();
			IGlint glint = context.getGlint();
			// A rectangle with no outline covers the whole holder; with only a URL its colour is
			// Color.NONE, making an invisible link area. It is drawn before the child elements, so
			// they paint over it.
			IGlint.PenId penId = glint.definePen(Pen.NONE);
			IGlint.ColorId bgId = null;
			if (hasBg)
			{
				bgId = glint.defineColor(Color.newInstance(StandardColor.lookup(bg)));
			}
			else
			{
				bgId = glint.defineColor(Color.NONE);
			}
			if (hasUrl)
			{
				glint.setURL(url, holder.getURLDescription());
			}
			glint.drawRect(penId, bgId, 0, 0, width, height);
			if (hasUrl)
			{
				glint.resetURL();
			}
		}
		Iterator it = holder.getLogicalElementIterator();
		while (it.hasNext())
		{
			LogicalElement elem = (LogicalElement)it.next();
			render2(context, elem);
		}
		// Only Detail, GroupFooter and ReportFooter holders marked as table of contents pop their
		// entry, and only while some level is open.
		if (RenderUtil.isValidTOC(holder) && m_TOCLevel > 0)
		{
			if (holder instanceof Detail)
			{
				if (((Detail)holder).isTableOfContents()) popTOC();
			}
			else if (holder instanceof GroupFooter)
			{
				if (((GroupFooter)holder).isTableOfContents()) popTOC();
			}
			else if (holder instanceof ReportFooter)
			{
				if (((ReportFooter)holder).isTableOfContents()) popTOC();
			}
		}
	}

	protected void render2(GlintRenderContext context, LogicalElement elem)
	{
		String tag = elem.getTagName();
		IPhysicalRenderer renderer = null;
		try
		{
			// Elements whose tag has no renderer are skipped. A RenderException from one element
			// is printed and rendering continues with the next.
			renderer = m_PhysicalRendererFactory.getRenderer(tag);
			if (renderer != null)
			{
				renderer.render(context, elem);
			}
		}
		catch (RenderException e)
		{
			System.out.println(e.toString());
		}
	}

	public int getByteCount()
	{
		return m_Eye.getByteCount();
	}

	protected void writePageTotal()
	{
		// Does nothing when totals are disabled or no string was defined.
		if (m_TotalId != null)
		{
			m_Eye.getResourceManager().setString(m_TotalId, String.valueOf(m_PageCount));
		}
	}

	/**
	 * Sums the offsets it applies to the glint origin so they can be undone in one call: revert
	 * undoes both axes, and revertY undoes only the vertical one, which is used between columns.
	 */
	protected static class GlintTranslator
	{
		private GlintRenderContext m_Context;
		private int m_X;
		private int m_Y;

		public GlintTranslator(GlintRenderContext context)
		{
			m_Context = context;
		}

		public void translate(int x, int y)
		{
			m_X += x;
			m_Y += y;
			if (x != 0 || y != 0)
			{
				m_Context.getGlint().offsetOrigin(x, y);
			}
		}

		public void revert()
		{
			if (m_X != 0 || m_Y != 0) // skip a no-op offset
			{
				m_Context.getGlint().offsetOrigin(-m_X, -m_Y);
			}
			m_X = 0;
			m_Y = 0;
		}

		public void revertY()
		{
			if (m_Y != 0)
			{
				m_Context.getGlint().offsetOrigin(0, -m_Y);
			}
			m_Y = 0;
		}

		public int getY()
		{
			return m_Y;
		}
	}

	/**
	 * Pops entries until the current level is not above the new element's level, then nests the
	 * new entry under the current one.
	 */
	protected void pushTOC(PhysicalRenderContext context, ITOCElement toc)
	{
		if (toc.isTableOfContents())
		{
			while (m_TOCLevel > toc.getTOCLevel())
			{
				popTOC();
			}
			String title = toc.getTOCTitle();
			Page page = context.getPage();
			Point offset = context.getOffset();
			// The new entry takes the current one as its parent and records the page number and
			// the context offset as its position.
			m_CurrentTOC = new TOC(m_CurrentTOC, title, page.getPageNumber(), offset.x, offset.y);
			m_TOCLevel++;
		}
	}
}
