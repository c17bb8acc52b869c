/*
 * Builds a PowerPoint package from paginated report output. The constructor sets up the package's
 * root relationships and a presentation sized from the page setup. Each addPage call commits the
 * previous slide and lays the new page out onto a fresh slide. endReport commits the last slide,
 * adds all parts and writes the zip. Layout keeps a running x and y offset that the per-type
 * renderers read while they run, plus the page number and count that getValue returns.
 */
package com.alvator.report2.physical.ppt;

import com.alvator.arch.StringUtil;
import com.alvator.opc.ContentTypes;
import com.alvator.opc.Part;
import com.alvator.opc.Relationship;
import com.alvator.opc.RelationshipsPart;
import com.alvator.opc.ZipWriter;
import com.alvator.opc.ppt.Presentation;
import com.alvator.opc.ppt.Slide;
import com.alvator.report2.logical.model.BodyPart;
import com.alvator.report2.logical.model.Column;
import com.alvator.report2.logical.model.Columns;
import com.alvator.report2.logical.model.Glint;
import com.alvator.report2.logical.model.Grid;
import com.alvator.report2.logical.model.Image;
import com.alvator.report2.logical.model.Line;
import com.alvator.report2.logical.model.LogicalElement;
import com.alvator.report2.logical.model.LogicalElementHolder;
import com.alvator.report2.logical.model.Page;
import com.alvator.report2.logical.model.PageFooter;
import com.alvator.report2.logical.model.PageHeader;
import com.alvator.report2.logical.model.SVG;
import com.alvator.report2.logical.model.Text;
import com.alvator.report2.raw.model.PageSetup;
import com.alvator.report2.raw.model.RenderDetails;
import com.alvator.ui.StandardColor;
import com.alvator.data2.datasource.xml.VariableSubstitution;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;

//------------------------------------------------------------------------
public class PPTRenderer implements VariableSubstitution.ICallback
{
	//------------------------------------------------------------------------
	public PPTRenderer(RenderDetails renderDetails, PageSetup pageSetup) throws IOException
	{
		m_RenderDetails = renderDetails;
		// One point is 12700 EMUs, so a twentieth of a point is 635 EMUs; a page 12240 wide
		// becomes 7772400 EMUs.
		int pptWidth = (int) (pageSetup.getWidth() * 635L);  // convert twentieths of a point into EMUs
		int pptHeight = (int) (pageSetup.getHeight() * 635L);
		Dimension dimPage = new Dimension(pptWidth, pptHeight);
		
		m_Package = new com.alvator.opc.Package();
		RelationshipsPart rootRels = m_Package.getRelationships();

		// Root relationships point the package at its main presentation, its property parts and
		// its thumbnail by target path.
		rootRels.addRelationship(new Relationship(
				"http://schemas.openxmlformats.org/officeDocument/2006/relationships/officeDocument",
				"ppt/presentation.xml"));
		
		rootRels.addRelationship(new Relationship(
				"http://schemas.openxmlformats.org/officeDocument/2006/relationships/extended-properties",
				"docProps/app.xml"));
		
		rootRels.addRelationship(new Relationship(
				"http://schemas.openxmlformats.org/package/2006/relationships/metadata/core-properties",
				"docProps/core.xml"));
		
		rootRels.addRelationship(new Relationship(
				"http://schemas.openxmlformats.org/package/2006/relationships/metadata/thumbnail",
				"docProps/thumbnail.wmf"));
		
		m_Presentation = new Presentation("/ppt/presentation.xml", dimPage);
	}
	
	//------------------------------------------------------------------------
	public void addPage(Page page) throws IOException
	{
		// A slide is committed only when the next page arrives or at endReport, so the final slide
		// always waits for endReport.
		if (m_CurrentSlide != null)
		{
			m_Presentation.addSlide(m_CurrentSlide);
		}
		
		renderPage(page);
	}

	//------------------------------------------------------------------------
	public int getXOffset()
	{
		return m_XOffset;
	}
	
	//------------------------------------------------------------------------
	public int getYOffset()
	{
		return m_YOffset;
	}
	
	//------------------------------------------------------------------------
	public PPTRenderContext getRenderContext()
	{
		return m_RenderContext;
	}
	
	//------------------------------------------------------------------------
	public RenderDetails getRenderDetails()
	{
		return m_RenderDetails;
	}

	// ---------------------------------------------------------------
	public String getValue(String name)
	{
		// Callback for variable substitution: "#" gives the current page number, "##" gives the
		// page count, and any other name gives null.
		if ("#".equals(name))
		{
			return String.valueOf(m_PageNo);
		}
		else if ("##".equals(name))
		{
			return String.valueOf(m_PageCount);
		}

		return null;
	}

	//------------------------------------------------------------------------
	private void renderPage(Page page) throws IOException
	{
		// Pre-incrementing numbers slides from 1 in their part names.
		m_CurrentSlide = new Slide(m_Presentation.getIDGenerator(), "/ppt/slides/slide" + (++m_SlideNumber) + ".xml");

		Page watermark = page.getWatermark();
		if (watermark != null)
		{
			// The watermark is rendered first onto the same slide, so its shapes are added before
			// the page's own. Its offsets and page numbers are overwritten when the page itself is
			// rendered.
			renderPageContents(watermark);
		}

		renderPageContents(page);
	}

	// ---------------------------------------------------------------
	private void renderPageContents(Page page) throws IOException
	{
		PageSetup pageSetup = page.getPageSetup();

		// Offsets restart at the top-left margin for each page, and every renderer adds them to
		// element positions.
		m_XOffset = pageSetup.getLeft();
		m_YOffset = pageSetup.getTop();

		m_PageNo = page.getPageNumber();
		m_PageCount = page.getPageCount();
		
		PageHeader pageHeader = page.getPageHeader();
		if (pageHeader != null)
		{
			renderChunk(pageHeader);
			// The header and then each body part stack downward, each moving y by its own height.
			m_YOffset += pageHeader.getHeight();
		}

		Iterator it = page.getBody().getBodyPartList().iterator();
		while (it.hasNext())
		{
			BodyPart bp = (BodyPart) it.next();
			renderChunk(bp);
			m_YOffset += bp.getHeight();
		}

		PageFooter pageFooter = page.getPageFooter();
		if (pageFooter != null)
		{
			int fh = pageFooter.getHeight();
			// The footer is pinned to the bottom margin whatever the body height. A page height of
			// 15840, a bottom margin of 1440 and a footer of 720 put it at 13680.
			m_YOffset = pageSetup.getHeight() - pageSetup.getBottom() - fh;
			renderChunk(pageFooter);
		}
	}

	//------------------------------------------------------------------------
	private void renderChunk(LogicalElementHolder holder) throws IOException
	{
		// Columns are laid side by side from the same top. Between columns, x moves by the column
		// width plus its spacing. Afterwards x returns to the start and y moves down by the
		// tallest column, so columns 2000 and 3000 tall leave y at the base plus 3000.
		if (holder instanceof Columns)
		{
			int maxColumnHeight = 0;

			int baseX = m_XOffset;
			int baseY = m_YOffset;
			
			Columns cols = (Columns) holder;
			Iterator it = cols.getColumnIterator();
			while (it.hasNext())
			{
				Column col = (Column) it.next();
				
				int height = renderColumn(col);
				maxColumnHeight = Math.max(maxColumnHeight, height);
				
				if (it.hasNext())
				{				
					int dx = col.getWidth() + col.getSpaceAfter();
					m_XOffset += dx;
				}
				m_YOffset = baseY;
			}
			
			m_XOffset = baseX;
			m_YOffset = baseY + maxColumnHeight;
		}
		else
		{
			String bgColor = holder.getBackgroundColor();
			// The background is added as a filled rectangle before the elements, so they lie on
			// top of it.
			if (StringUtil.notEmpty(bgColor))
			{
				int x = m_XOffset;
				int y = m_YOffset;
				int w = holder.getWidth();
				int h = holder.getHeight();
				Rectangle bounds = new Rectangle(x, y, w, h);
				java.awt.Color color = StandardColor.lookup(bgColor);
				
				m_CurrentSlide.addRectangle(bounds, color, 0, null, 0);
			}

			for (LogicalElement element : holder.getLogicalElementList())
			{
				renderElement(element);
			}
		}
	}
	
	//------------------------------------------------------------------------
	private int renderColumn(Column column) throws IOException
	{
		int height = 0;
		Iterator bpi = column.getBodyPartList().iterator();
		while (bpi.hasNext())
		{
			BodyPart bp = (BodyPart) bpi.next();
			renderChunk(bp);
			m_YOffset += bp.getHeight();
			// The returned height counts each part's space after, while the offset above advances
			// by the part's height alone.
			height += bp.getHeight() + bp.getSpaceAfter();
		}

		return height;
	}
	
	//------------------------------------------------------------------------
	public void renderElement(LogicalElement element) throws IOException
	{
		// Renderers do their work in their constructors, so the objects are discarded; a null
		// element or an unlisted type adds nothing.
		if (element == null) return;
		
		// The report Rectangle is fully qualified to tell it apart from the imported
		// java.awt.Rectangle.
		if (element instanceof com.alvator.report2.logical.model.Rectangle)
		{
			new RectRenderer(this, m_CurrentSlide, (com.alvator.report2.logical.model.Rectangle) element);
		}
		else if (element instanceof Grid)
		{
			new GridRenderer(this, m_CurrentSlide, (Grid) element);
		}
		else if (element instanceof Text)
		{
			new TextRenderer(this, m_CurrentSlide, (Text) element);
		}
		else if (element instanceof Image)
		{
			new ImageRenderer(this, m_CurrentSlide, (Image) element);
		}
		else if (element instanceof Line)
		{
			new LineRenderer(this, m_CurrentSlide, (Line) element);
		}
		else if (element instanceof Glint)
		{
			new GlintRenderer(this, m_CurrentSlide, (Glint) element);
		}
		else if (element instanceof SVG)
		{
			new SVGRenderer(this, m_CurrentSlide, (SVG) element);
		}
	}
	
	//------------------------------------------------------------------------
	public void endReport(OutputStream outStream) throws IOException
	{
		if (m_CurrentSlide != null)
		{
			m_Presentation.addSlide(m_CurrentSlide);
		}
		
		// The presentation and its sub-parts go in first. Content types are constructed from the
		// package only after all other parts are in, and then the zip is written.
		m_Package.addPart(m_Presentation);
		
		for (Part part : m_Presentation.getSubParts())
		{
			m_Package.addPart(part);
		}
		
		m_Package.addPart(new ContentTypes(m_Package));
		
		ZipWriter.write(m_Package, outStream);
	}
	
	//------------------------------------------------------------------------
	private final PPTRenderContext m_RenderContext = new PPTRenderContext();
	private final RenderDetails m_RenderDetails;

	private final com.alvator.opc.Package m_Package;
	private final Presentation m_Presentation;
	private Slide m_CurrentSlide;
	private int m_SlideNumber;
	
	/**
	 * Running layout position in twentieths of a point, shared with the element renderers through
	 * getXOffset and getYOffset.
	 */
	private int m_XOffset;
	private int m_YOffset;
		
	private int m_PageNo;
	private int m_PageCount;
	
}
