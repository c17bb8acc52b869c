/*
 * Renders logical page models onto a Graphics context or a new BufferedImage, and builds a
 * table-of-contents tree while pages are drawn. As a PageListener it resets the TOC root in
 * startReport and drops the image cache and report references in endReport, so rendering and TOC
 * queries only work between those two calls. renderPage moves the context origin through
 * watermark, margins, header, body, footer and annotations, stacking body parts and columns with
 * Translator offsets. Each element holder fills its background, then hands each element to the
 * renderer the factory returns for its tag name, while pushTOC and popTOC keep m_CurrentTOC and
 * m_TOCLevel in step.
 */
package com.alvator.report2.physical;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.arch.MimeType;
import com.alvator.arch.StringUtil;
import com.alvator.glint.TOC;
import com.alvator.report2.RenderException;
import com.alvator.report2.engine.PageListener;
import com.alvator.report2.engine.PageSource;
import com.alvator.report2.logical.RenderUtil;
import com.alvator.report2.logical.model.Annotation;
import com.alvator.report2.logical.model.Body;
import com.alvator.report2.logical.model.BodyPart;
import com.alvator.report2.logical.model.Column;
import com.alvator.report2.logical.model.Columns;
import com.alvator.report2.logical.model.Detail;
import com.alvator.report2.logical.model.GroupFooter;
import com.alvator.report2.logical.model.ITOCElement;
import com.alvator.report2.logical.model.LogicalElement;
import com.alvator.report2.logical.model.LogicalElementHolder;
import com.alvator.report2.logical.model.Page;
import com.alvator.report2.logical.model.PageFooter;
import com.alvator.report2.logical.model.PageHeader;
import com.alvator.report2.logical.model.PageSequence;
import com.alvator.report2.logical.model.Rectangle;
import com.alvator.report2.logical.model.ReportFooter;
import com.alvator.report2.physical.renderer.IPhysicalRenderer;
import com.alvator.report2.raw.model.PageSetup;
import com.alvator.report2.raw.model.Parameter;
import com.alvator.report2.raw.model.RenderDetails;
import com.alvator.report2.util.MetricConvertor;
import com.alvator.ui.StandardColor;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * An offline (no Swing) renderer.
 * Can render a page model to a Graphics context or a BufferedImage.
 */
public class PhysicalRenderer
        implements PageListener {
    protected PageSource m_PageSource;
    protected int m_HorizontalWidth;
    /**
     * m_MasterTOC is the root made by startReport; m_CurrentTOC is the node that new TOC entries
     * become children of.
     */
    protected TOC m_MasterTOC, m_CurrentTOC;

    public PhysicalRenderer(IPhysicalRendererFactory physicalRendererFactory) {
        m_PhysicalRendererFactory = physicalRendererFactory;
    }

    public void setRendererFactory(IPhysicalRendererFactory physicalRendererFactory) {
        m_PhysicalRendererFactory = physicalRendererFactory;
    }

    // PageListener
    public void startReport(PageSource source)
            throws RenderException {
        try {
            m_PageSource = source;

            // The root has no parent, page 0 and position 0,0; m_TOCLevel 0 means m_CurrentTOC is
            // this root.
            m_MasterTOC = new TOC(null, "Master", 0, 0, 0);
            m_CurrentTOC = m_MasterTOC;
            m_TOCLevel = 0;
        } catch (Throwable e) {
            // Any failure is logged and rethrown wrapped in a RenderException.
            m_Log.error("PhysicalRenderer: " + e);
            throw new RenderException("PhysicalRenderer: " + e, e);
        }
    }

    public void startPageSequence(PageSequence pageSequence)
            throws RenderException {
    }

    public void addPage(Page page)
            throws RenderException {
    }

    public void endPageSequence(PageSequence pageSequence)
            throws RenderException {
    }

    public void endReport(PageSource source) {
        // Cached images are flushed before the references are dropped; afterwards getRootTOC
        // returns null.
        disposeCache();
        m_PageSource = null;
        m_MasterTOC = null;
        m_CurrentTOC = null;
    }

    public RenderDetails getRenderDetails(MimeType mimeType) {
        return m_PageSource.getLogicalReport().getRenderDetails(mimeType.value());
    }

    public Iterator<TOC> getTOCIterator() {
        // Yields only the top-level entries under the master root, not the root itself.
        return m_MasterTOC.getChildIterator();
    }

    public TOC getRootTOC() {
        return m_MasterTOC;
    }

    protected boolean isRenderAnnotations() {
        Parameter p = m_PageSource.getLogicalReport().getParameter("render.annotations");
        // Annotations are drawn only when the parameter exists and is exactly "Yes"; any other
        // value, including "yes", turns them off.
        return (p != null && "Yes".equals(p.getValue()));
    }

    protected void disposeCache() {
        Object o;
        // Only Image values are flushed to release their pixel data; any other cached value is
        // just dropped by clear.
        for (Iterator i = m_Cache.values().iterator(); i.hasNext(); ) {
            o = i.next();
            if (o instanceof Image) {
                ((Image) o).flush();
            }
        }
        m_Cache.clear();
    }

    /**
     * Renders the page to a BufferedImage using the specified resolution and type.
     *
     * @param page       a <code>Page</code>
     * @param pageIndex  a <code>int</code>
     * @param resolution a <code>int</code>
     * @param imageType  a <code>int</code>
     * @return a <code>BufferedImage</code>
     */
    public BufferedImage renderPageToImage(Page page, int pageIndex, int resolution, int imageType) {
        // Get page size in pixels.
        PageSetup ps = page.getPageSetup();
        // Page sizes are in twips, 1440 per inch; for example 12240 twips at 96 dpi gives 12240 *
        // 96 / 1440 = 816 pixels, with integer division truncating.
        int width = ps.getWidth() * resolution / 1440;
        int height = ps.getHeight() * resolution / 1440;

        // Create the image.
        BufferedImage img = new BufferedImage(width, height, imageType);

        // Get its graphics context.
        Graphics2D g2 = img.createGraphics();
        try {
            // The whole image is painted white first so areas nothing draws on are white rather
            // than the empty pixels a new BufferedImage starts with.
            g2.setColor(Color.white);
            g2.fillRect(0, 0, width, height);
            g2.setColor(Color.black);

            // Drawing is done in points, 72 per inch, so scaling by resolution / 72 maps points to
            // pixels; at 144 dpi each point covers two pixels.
            g2.scale(resolution / 72.0d, resolution / 72.0d);
            renderPage(page, pageIndex, g2);
        } finally {
            // Disposing in finally releases the graphics context even when rendering throws.
            g2.dispose();
        }

        return img;
    }

    public void renderPage(Page page, int pageIndex, Graphics g) {
        // The context gets a one-based page number and shares m_Cache, so cached objects survive
        // across pages until endReport.
        GraphicalRenderContext rc = new GraphicalRenderContext(this, g, pageIndex + 1, page, m_Cache);
        try {
            renderPage(rc, page);
        } finally {
            rc.dispose();
        }
    }

    /**
     * Every translation made here is undone before returning, so the context origin ends where it
     * started; this lets the watermark call it recursively.
     */
    public void renderPage(GraphicalRenderContext rc, Page page) {
        PageSetup ps = page.getPageSetup();
        int left = MetricConvertor.twipToPoint(ps.getLeft());
        int top = MetricConvertor.twipToPoint(ps.getTop());

        // Watermark
        Page watermark = page.getWatermark();
        if (watermark != null) {
            // The watermark is rendered first and before the margin shift, so it lies under the
            // page content and is placed by its own page setup.
            renderPage(rc, watermark);
        }

        // Margins are converted from twips to points, moving the origin to the top-left of the
        // printable area.
        rc.translate(left, top);

        // Page Header
        PageHeader header = page.getPageHeader();
        int headerHeight = 0;
        int maxBottom = 0;
        if (header != null) {
            renderChunk2(rc, header);
            // The header's height is converted to points and the origin moved down by it, so the
            // body starts just below the header.
            headerHeight = MetricConvertor.twipToPoint(header.getHeight());
            maxBottom = headerHeight;
            rc.translate(0, maxBottom);
        }

        // Body
        Body body = page.getBody();
        if (body != null) {
            // The Translator records how far the body parts moved the origin so revert can put it
            // back just below the header.
            Translator t = new Translator(rc);
            renderBody(rc, body, t);
            t.revert();
        }

        // Undoing the header shift returns the origin to the top margin, which the footer position
        // is measured from.
        rc.translate(0, -headerHeight);

        // Page Footer
        PageFooter footer = page.getPageFooter();
        int pageMaxHeight = 0, footerHeight = 0;
        if (footer != null) {
            footerHeight = footer.getHeight();
            // The footer's top is the page height minus both margins and the footer height, all in
            // twips, then converted; for example 15840 - 1440 - 1440 - 720 = 12240 twips below the
            // top margin.
            pageMaxHeight = MetricConvertor.twipToPoint(ps.getHeight() - ps.getTop() - ps.getBottom() - footerHeight);
            rc.translate(0, pageMaxHeight);
            renderChunk2(rc, footer);
            rc.translate(0, -pageMaxHeight);
        }

        // Annotations are positioned from the page's top-left corner, not the margin, so the
        // margin shift is undone first.
        rc.translate(-left, -top);

        // Annotations
        if (isRenderAnnotations()) {
            m_Log.debug("Rendering annotations");
            for (Iterator i = page.getAnnotationIterator(); i.hasNext(); ) {
                Annotation a = (Annotation) i.next();
                m_Log.debug("Rendering annotation for page " + a.getPage());
                renderChunk2(rc, a);
            }
        }
    }

    /**
     * Body parts are stacked top to bottom: each is drawn at the current origin, then the origin
     * moves down by its height plus its space after, both converted to points. A Columns part
     * advances the translator itself by its tallest column.
     */
    protected void renderBody(GraphicalRenderContext rc, Body body, Translator t) {
        Iterator i;
        BodyPart b;
        for (i = body.getBodyPartIterator(); i.hasNext(); ) {
            b = (BodyPart) i.next();
            if (b instanceof Columns) {
                renderColumns(rc, (Columns) b, t);
            } else {
                renderChunk2(rc, b);
                t.translate(0, MetricConvertor.twipToPoint(b.getHeight())
                        + MetricConvertor.twipToPoint(b.getSpaceAfter()));
            }
        }
    }

    protected void renderColumns(GraphicalRenderContext rc, Columns columns, Translator t) {
        int max = 0;
        // A second Translator lets every column start from the same top edge, while t is moved
        // only once, by the tallest column.
        Translator t2 = new Translator(rc);
        Iterator i = columns.getColumnIterator();
        Column c;
        while (i.hasNext()) {
            c = (Column) i.next();
            renderColumn(rc, c, t2);
            // The column's height is read before revertY resets it, so max keeps the tallest
            // column, spacing included; columns of 100 and 150 points move the body down 150.
            max = Math.max(max, t2.getY());
            // Move to next columns context
            if (i.hasNext()) {
                int w = MetricConvertor.twipToPoint(c.getWidth());
                int s = MetricConvertor.twipToPoint(c.getSpaceAfter());

                // Between columns the origin returns to the top and moves right by the column's
                // width plus its space after; no shift follows the last column.
                t2.revertY();
                t2.translate(w + s, 0);
            }
        }
        // revert puts the origin back where the columns began, so only t's translation remains.
        t2.revert();
        t.translate(0, max);
    }

    /**
     * Stacks parts like renderBody but without Columns handling; the caller's translator collects
     * the column's total height.
     */
    protected void renderColumn(GraphicalRenderContext rc, Column column, Translator t) {
        Iterator i0 = column.getBodyPartIterator();
        BodyPart b;
        while (i0.hasNext()) {
            b = (BodyPart) i0.next();
            renderChunk2(rc, b);
            t.translate(0, MetricConvertor.twipToPoint(b.getHeight())
                    + MetricConvertor.twipToPoint(b.getSpaceAfter()));
        }
    }


    protected void renderChunk2(GraphicalRenderContext rc, LogicalElementHolder lee) {
        // Table of Contents
        boolean toc = (lee instanceof ITOCElement && RenderUtil.isValidTOC(lee));
        if (toc) {
            pushTOC(rc, (ITOCElement)lee);
        }
        // backgroundColor
        String colorname = lee.getBackgroundColor();
        if (StringUtil.notEmpty(colorname)) {
            // Width and height are in twips and divided by 20 to get points; the fill covers the
            // holder's box at the current origin before its elements draw on top.
            int w = lee.getWidth() / 20;
            int h = lee.getHeight() / 20;
            Graphics g = rc.getGraphics();
            g.setColor(StandardColor.lookup(colorname));
            g.fillRect(0, 0, w, h);
        }

        LogicalElement le;
        for (Iterator i1 = lee.getLogicalElementIterator(); i1.hasNext(); ) {
            le = (LogicalElement) i1.next();
            render2(rc, le);
        }

        // The m_TOCLevel check keeps popTOC from stepping above the root.
        if (RenderUtil.isValidTOC(lee) && (m_TOCLevel > 0)) {
            if (lee instanceof Detail) {
                Detail e = (Detail)lee;
                if (e.isTableOfContents())
                    popTOC();
            } else if (lee instanceof GroupFooter) {
                GroupFooter e = (GroupFooter)lee;
                if (e.isTableOfContents())
                    popTOC();
            } else if (lee instanceof ReportFooter) {
                ReportFooter e = (ReportFooter)lee;
                if (e.isTableOfContents())
                    popTOC();
            }
        }
    }

    protected void render2(PhysicalRenderContext rc, LogicalElement le) {
        // Table of Contents
        boolean toc = (le instanceof Rectangle && RenderUtil.isValidTOC(le));
        if (toc) {
            pushTOC(rc, (ITOCElement)le);
        }
        String name = le.getTagName();
        try {
            // Elements whose tag has no renderer are skipped, and a RenderException from one
            // element is logged so the rest of the page still renders.
            IPhysicalRenderer pr = m_PhysicalRendererFactory.getRenderer(name);
            if (pr != null) {
                pr.render(rc, le);
            }
        } catch (RenderException e) {
            m_Log.error("Error rendering " + name + ": " + e, e);
        }

        // A TOC rectangle with level -1 steps m_CurrentTOC back to its parent after rendering;
        // m_TOCLevel is left unchanged here.
        if (le instanceof Rectangle && RenderUtil.isValidTOC(le) &&
                ((Rectangle)le).getTOCLevel() == -1) {
            m_CurrentTOC = m_CurrentTOC.getParent();
        }
    }

    protected void pushTOC(PhysicalRenderContext rc, ITOCElement e) {
        // Elements not flagged as TOC entries are ignored. Open entries deeper than the element's
        // level are closed first, so an element of level 0 attaches directly under the root and
        // raises the depth to 1.
        if (e.isTableOfContents()) {
            while (m_TOCLevel > e.getTOCLevel())
                popTOC();
            String label = e.getTOCTitle();
            Page p = rc.getPage();
            Point offset = rc.getOffset();
            int pageHeight = MetricConvertor.twipToPoint(p.getPageSetup().getHeight());
            // TOC positions use a y measured up from the page bottom; a 792-point page with the
            // origin 100 points down gives y = 692.
            int y = pageHeight - offset.y;
            m_CurrentTOC = new TOC(m_CurrentTOC, label, p.getPageNumber(), offset.x, y);
            m_TOCLevel += 1;
        }
    }

    /**
     * No bounds check here; renderChunk2 calls this only when m_TOCLevel is above zero, and
     * pushTOC pops only while the depth exceeds the element's level.
     */
    protected void popTOC() {
        m_CurrentTOC = m_CurrentTOC.getParent();
        m_TOCLevel -= 1;
    }

    protected IPhysicalRendererFactory m_PhysicalRendererFactory;
    /**
     * Shared with every context made by renderPage(Page, int, Graphics) and cleared only in
     * disposeCache.
     */
    protected Map<String, Object> m_Cache = new HashMap<String, Object>();
    /**
     * Depth of m_CurrentTOC below m_MasterTOC.
     */
    protected int m_TOCLevel;

    protected static ElxLoggerJ m_Log = ElxLoggerJ.getLogger(PhysicalRenderer.class);
}
