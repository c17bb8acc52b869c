/*
 * Renders paged reports as a PCL byte stream. startReport must run first: it reads the offset and
 * duplex parameters, opens a PCLStream on the caller's output stream and builds the GlintPCL that
 * every later drawing call and close use. Each page is drawn inside a clip of its content area in
 * this order: watermark, header, body, footer. Every offsetOrigin shift is undone in reverse
 * order, so the origin ends where it began. GlintTranslator records how far the body and columns
 * have advanced so that movement can be undone in one call.
 */
package com.alvator.report2.engine;

import com.alvator.arch.MimeType;
import com.alvator.arch.MimeTypes;
import com.alvator.arch.StringUtil;
import com.alvator.glint.Color;
import com.alvator.glint.ColorManager;
import com.alvator.glint.GlintRenderContext;
import com.alvator.glint.GraphicsCodes;
import com.alvator.glint.IGlint;
import com.alvator.report2.RenderException;
import com.alvator.report2.logical.model.Body;
import com.alvator.report2.logical.model.BodyPart;
import com.alvator.report2.logical.model.Column;
import com.alvator.report2.logical.model.Columns;
import com.alvator.report2.logical.model.LogicalElement;
import com.alvator.report2.logical.model.LogicalElementHolder;
import com.alvator.report2.logical.model.Page;
import com.alvator.report2.logical.model.PageFooter;
import com.alvator.report2.logical.model.PageHeader;
import com.alvator.report2.physical.renderer.IPhysicalRenderer;
import com.alvator.report2.raw.model.PageSetup;
import com.alvator.report2.raw.model.RenderDetails;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;

public class PCLRenderer extends com.alvator.report2.physical.PhysicalRenderer implements GraphicsCodes {
    public PCLRenderer(OutputStream out) throws RenderException {
        super(PCLPipeline.FACTORY);
        m_OutputStream = out;

        // m_Config is static, so the first renderer loads it and every later instance shares it;
        // any Throwable raised while loading, including an Error, is wrapped in a RenderException.
        if (m_Config == null) {
            try {
                m_Config = new PCLConfig();
            } catch (Throwable t) {
                throw new RenderException("Error loading PCLConfig", t);
            }
        }
    }

    /**
     * Ends the PCL output, then flushes the glint; both fields are only set by startReport.
     */
    public void close() throws IOException {
        GlintPCL.endOutput(m_PCLStream);
        m_Glint.flush();
    }

    public void startReport(PageSource pageSource) throws RenderException {
        // Offsets are reset on every report so that a value parsed for one report does not carry
        // over to the next. A non-numeric parameter is reported as a RenderException.
        m_OffsetX = 0;
        m_OffsetY = 0;
        // Only the exact Sides values "TwoSidedLongEdge" and "TwoSidedShortEdge" change this; a
        // missing or different value stays one-sided.
        int duplex = GlintPCL.SIDES_ONE_SIDED;

        RenderDetails renderDetails = pageSource.getRenderDetails();
        String ox = renderDetails.getParameterValue("OffsetX");
        String oy = renderDetails.getParameterValue("OffsetY");
        String sides = renderDetails.getParameterValue("Sides");
        try {
            // A missing or empty value leaves the offset at zero; "15" gives 15, while "1.5" fails
            // parseInt and becomes the RenderException below.
            if (StringUtil.notEmpty(ox)) {
                m_OffsetX = Integer.parseInt(ox);
            }
            if (StringUtil.notEmpty(oy)) {
                m_OffsetY = Integer.parseInt(oy);
            }
        } catch (NumberFormatException e) {
            throw new RenderException("Invalid OffsetX or OffsetY parameter", e);
        }
        if ("TwoSidedLongEdge".equals(sides)) {
            duplex = GlintPCL.SIDES_TWO_SIDED_LONG_EDGE;
        } else if ("TwoSidedShortEdge".equals(sides)) {
            duplex = GlintPCL.SIDES_TWO_SIDED_SHORT_EDGE;
        }

        // The stream is created per report and its start is written before the GlintPCL is built
        // over it; only then does the base class begin the report.
        m_PCLStream = new PCLStream(m_OutputStream);
        GlintPCL.startOutput(m_PCLStream);
        m_Glint = new GlintPCL(m_Config, m_PCLStream, duplex);
        super.startReport(pageSource);
    }

    public MimeType getMimeType() {
        return MimeTypes.PCL();
    }

    public void renderPage(Page page, int pageNumber) {
        // The context gets pageNumber + 1, so index 0 is drawn as page 1; the offsets parsed in
        // startReport are applied again before every page.
        GlintRenderContext context = new GlintRenderContext(
            this, pageNumber + 1, page, m_Glint, m_Cache, false);
        m_Glint.setPCLOffset(m_OffsetX, m_OffsetY);
        renderPage(context, page);
        context.dispose();
    }

    public void renderPage(GlintRenderContext context, Page page) {
        IGlint glint = context.getGlint();
        PageSetup pageSetup = page.getPageSetup();

        int xbase = pageSetup.getLeft();
        int ybase = pageSetup.getTop();
        // The content size is the page size less its margins: a width of 12240 with left and right
        // margins of 720 gives 10800.
        int contentWidth = pageSetup.getWidth()
            - pageSetup.getLeft()
            - pageSetup.getRight();
        int contentHeight = pageSetup.getHeight()
            - pageSetup.getTop()
            - pageSetup.getBottom();

        int hshift = context.getHShift();
        // The clip's x includes the context's horizontal shift, while the origin below moves by
        // xbase only.
        glint.pushClip(xbase + hshift, ybase, contentWidth, contentHeight);

        Page watermark = page.getWatermark();
        if (watermark != null) {
            // The watermark goes through this same method, so it gets its own nested clip and
            // returns the origin to this point before the header is drawn.
            renderPage(context, watermark);
        }

        glint.offsetOrigin(xbase, ybase);
        PageHeader pageHeader = page.getPageHeader();
        int headerHeight = 0;
        if (pageHeader != null) {
            // The header is drawn at the content's top-left, then the origin drops by its height
            // so the body starts below it; with no header, headerHeight stays 0 and the undo after
            // the body moves nothing.
            renderChunk2(context, pageHeader);
            headerHeight = pageHeader.getHeight();
            glint.offsetOrigin(0, headerHeight);
        }

        Body body = page.getBody();
        GlintTranslator translator = new GlintTranslator(context);
        renderBody(context, body, translator);
        // revert undoes every advance made by the body in one step, returning the origin to the
        // top of the body area.
        translator.revert();

        glint.offsetOrigin(0, -headerHeight);

        PageFooter pageFooter = page.getPageFooter();
        if (pageFooter != null) {
            int footerHeight = pageFooter.getHeight();
            // The footer's top is measured from the content top, where the origin now sits, so its
            // bottom meets the bottom margin: height 15840, top and bottom 720, footer 500 gives
            // 13900.
            int footerTop =
                pageSetup.getHeight() -
                pageSetup.getTop() -
                pageSetup.getBottom() -
                footerHeight;
            glint.offsetOrigin(0, footerTop);
            renderChunk2(context, pageFooter);
            glint.offsetOrigin(0, -footerTop);
        }
        // Undoing the margin shift before popping the clip keeps pushes and pops balanced; the
        // recursive watermark call depends on this.
        glint.offsetOrigin(-xbase, -ybase);
        glint.popClip();
    }

    protected void renderBody(
        GlintRenderContext context, Body body, GlintTranslator translator
    ) {
        List<BodyPart> bodyParts = body.getBodyPartList();

        // Parts are stacked downward, each advancing by its height plus its space after; a Columns
        // part advances the translator itself, so continue skips the generic advance.
        for (BodyPart bodyPart: bodyParts) {
            if (bodyPart instanceof Columns) {
                renderColumns(context, (Columns)bodyPart, translator);
                continue;
            }
            renderChunk2(context, bodyPart);

            translator.translate(0,
                bodyPart.getHeight() + bodyPart.getSpaceAfter());
        }
    }

    protected void renderColumns(
        GlintRenderContext context, Columns columns, GlintTranslator translator
    ) {
        // maxBottom becomes the tallest column's height: columns of 300 and 450 give 450.
        int maxBottom = 0;
        GlintTranslator columnTranslator = new GlintTranslator(context);

        for (Iterator iter = columns.getColumnIterator(); iter.hasNext();) {
            Column column = (Column)iter.next();
            renderColumn(context, column, columnTranslator);
            maxBottom = Math.max(maxBottom, columnTranslator.getY());
            // Between columns the translator returns to the columns' top and moves right by the
            // column's width plus its spacing; nothing moves after the last column.
            if (iter.hasNext()) {
                int columnWidth = column.getWidth();
                int spaceAfter = column.getSpaceAfter();
                columnTranslator.revertY();
                columnTranslator.translate(columnWidth + spaceAfter, 0);
            }
        }
        // The origin returns to the top-left of the Columns part, then the outer translator moves
        // down past the tallest column.
        columnTranslator.revert();
        translator.translate(0, maxBottom);
    }

    protected void renderColumn(
        GlintRenderContext context, Column column, GlintTranslator translator
    ) {
        List<BodyPart> bodyParts = column.getBodyPartList();
        for (BodyPart bodyPart: bodyParts) {
            renderChunk2(context, bodyPart);
            translator.translate(0, bodyPart.getHeight() + bodyPart.getSpaceAfter());
        }
    }

    protected void renderChunk2(GlintRenderContext context, LogicalElementHolder chunk) {
        String backColor = chunk.getBackgroundColor();
        // With a background colour set, a rectangle the size of the chunk is filled at its origin
        // with pen 0 before its elements, so the elements are painted over it.
        if (StringUtil.notEmpty(backColor)) {
            Color color = ColorManager.lookup(backColor);
            IGlint glint = context.getGlint();
            IGlint.ColorId id = glint.defineColor(color);
            glint.drawRect(new IGlint.PenId(0), id, 0, 0,
                chunk.getWidth(), chunk.getHeight());

        }

        List<LogicalElement> logicalElements = chunk.getLogicalElementList();
        for (LogicalElement logicalElement: logicalElements) {
            render2(context, logicalElement);
        }
    }

    protected void render2(
        GlintRenderContext context, LogicalElement logicalElement
    ) {
        String tagName = logicalElement.getTagName();
        // "PCL.InsertBefore" and "PCL.InsertAfter" wrap the element, and "PCL.InsertInstead"
        // replaces the tag's renderer entirely; a tag without a renderer outputs only its inserts.
        try {
            Object before = logicalElement.getProperty("PCL.InsertBefore");
            if (before != null) {
                passThrough(before);
            }
            Object instead = logicalElement.getProperty("PCL.InsertInstead");
            if (instead != null) {
                passThrough(instead);
            } else {
                IPhysicalRenderer renderer =
                    m_PhysicalRendererFactory.getRenderer(tagName);
                if (renderer != null) {
                    renderer.render(context, logicalElement);
                }
            }
            Object after = logicalElement.getProperty("PCL.InsertAfter");
            if (after != null) {
                passThrough(after);
            }
        } catch (RenderException e) {
            // The exception is printed and not rethrown, so one failing element does not stop the
            // rest of the page.
            System.out.println(e.toString());
        }
    }

    /**
     * Strings and byte arrays are written to the PCL stream exactly as given; values of any other
     * type are ignored.
     */
    private void passThrough(Object elem) {
        if (elem instanceof String) {
            m_PCLStream.add((String)elem);
        } else if (elem instanceof byte[]) {
            m_PCLStream.add((byte[])elem);
        }
    }

    /**
     * m_Glint and m_PCLStream stay null until startReport runs.
     */
    protected GlintPCL m_Glint;
    protected PCLStream m_PCLStream;
    protected OutputStream m_OutputStream;

    private int m_OffsetX;
    private int m_OffsetY;
    private static PCLConfig m_Config;

    /**
     * m_X and m_Y hold the total shift since creation or the last revert: translate(0, 100) then
     * translate(0, 50) leaves m_Y at 150, and revert offsets by (0, -150).
     */
    protected static class GlintTranslator {
        public GlintTranslator(GlintRenderContext context) {
            m_Context = context;
        }
        public void translate(int dx, int dy) {
            m_X += dx;
            m_Y += dy;
            m_Context.getGlint().offsetOrigin(dx, dy);
        }
        public void revert() {
            m_Context.getGlint().offsetOrigin(-m_X, -m_Y);
            m_X = 0;
            m_Y = 0;
        }
        public void revertY() {
            m_Context.getGlint().offsetOrigin(0, -m_Y);
            m_Y = 0;
        }
        public int getY() {
            return m_Y;
        }
        private GlintRenderContext m_Context;
        private int m_X;
        private int m_Y;
    }
}
