/*
 * Draws a character grid element. buildGrid turns the logical Grid's sizes, font, colours,
 * orientation, text and border flags into a GGrid. render draws that GGrid on the context's
 * Graphics2D at 1/20 scale and then scales back. For PDF contexts whose URL is non-empty, it also
 * attaches a link action over the grid's box. buildGrid is public and static and only reads from
 * the Grid.
 */
package com.alvator.report2.physical.pdf;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.arch.StringUtil;
import com.alvator.graphics.GlyphOrientation;
import com.alvator.graphics.WritingMode;
import com.alvator.graphics.font.AWTFontMeasurerFactory;
import com.alvator.graphics.font.Font;
import com.alvator.graphics.font.IFontMeasurer;
import com.alvator.graphics.grid.GGrid;
import com.alvator.report2.logical.model.Grid;
import com.alvator.report2.logical.model.LogicalElement;
import com.alvator.report2.physical.GraphicalRenderContext;
import com.alvator.report2.physical.PhysicalRenderContext;
import com.alvator.ui.StandardColor;
import com.lowagie.text.pdf.PdfAction;
import com.lowagie.text.pdf.PdfContentByte;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Point2D;

public class GridRenderer extends BasicPhysicalRenderer {

    /**
     * Values of the line-grid progression that buildGrid recognises; BOX_COUNT is matched only as
     * a prefix followed by column and row counts.
     */
    public static final String TEXT_HEIGHT = "Text-Height";
    public static final String LINE_HEIGHT = "Line-Height";
    public static final String BOX_COUNT = "Box-Count";

    public void render(PhysicalRenderContext ctx, LogicalElement led) {
        Grid grid = (Grid) led;
        GraphicalRenderContext gfxCtx = (GraphicalRenderContext) ctx;

        GGrid ggrid = buildGrid(grid);

        Graphics2D g2d = (Graphics2D) gfxCtx.getGraphics();
        // Twip coordinates times 0.05 give points; the later scale by 20 brings the factor back to
        // 0.05 × 20 = 1.
        g2d.scale(0.05, 0.05);

        ggrid.draw(g2d);

        g2d.scale(20.0, 20.0);

        String url = grid.getURL();

        if (StringUtil.notEmpty(url) && (ctx instanceof PDFRenderContext)) {
            PDFRenderContext pdfCtx = (PDFRenderContext) ctx;
            PdfContentByte cb = pdfCtx.getDirectContent();
            PdfAction action = new PdfAction(url);

            int x = grid.getLeft();
            int y = grid.getTop();
            int wd = grid.getWidth();
            int ht = grid.getHeight();
            
            // Integer division truncates, so x = 1450 twips becomes 72. p1 is the bottom-left
            // corner (top plus height) and p2 the top-right corner; both go through
            // pdfCtx.transform before the action is set.
            Point2D p1 = pdfCtx.transform(x / 20, (y + ht) / 20);
            Point2D p2 = pdfCtx.transform((x + wd) / 20, y / 20);
            cb.setAction(action, (float) p1.getX(), (float) p1.getY(), (float) p2.getX(), (float) p2.getY());
        }
    }

    public static GGrid buildGrid(Grid grid) {
        int x = grid.getLeft();
        int y = grid.getTop();
        int width = grid.getWidth();
        int height = grid.getHeight();
        String progress = grid.getLineGridProgression();

        Font font = new Font(grid.getFontName(), grid.isFontBold(), grid.isFontItalic(), grid.getFontSize());
        IFontMeasurer measurer = (new AWTFontMeasurerFactory()).getInstance(font);

        java.awt.Rectangle rect = new java.awt.Rectangle(x, y, width, height);

        // Defaults are width = ascent plus descent and height = the measurer's line height, both
        // truncated to int; TEXT_HEIGHT keeps exactly these.
        int boxWidth = (int) (measurer.getAscent() + measurer.getDescent());
        int boxHeight = (int) (measurer.getHeight());

        // Either constant's equals accepts a null progress, so a null value reaches startsWith and
        // throws NullPointerException.
        if (!TEXT_HEIGHT.equals(progress)) {    // boxWidth = text height
            if (LINE_HEIGHT.equals(progress)) { // text line height
                boxWidth = (int) (measurer.getHeight());
            } else if (progress.startsWith(BOX_COUNT)) {
                int nRows = 1, nCols = 1;
                // For "Box-Count 4 3" in a 2000 × 900 rectangle, counts is "4 3" and args is
                // ["4","3"], giving boxWidth 2000/4 = 500 and boxHeight 900/3 = 300.
                String counts = progress.substring(BOX_COUNT.length()).trim();

                //Col/Row/= Box-Count col row
                String args[] = counts.split("\\s+");

                // Each pass parses only args[0], so the result equals one parse. A bare
                // "Box-Count" splits to [""], fails to parse and leaves boxWidth at its default.
                for (int j = 0; j < args.length; j++) {
                    try {
                        nCols = Integer.parseInt(args[0].trim());
                        // A count of zero or less is replaced by 1 before dividing, which avoids
                        // division by zero and makes the box as wide as the rectangle.
                        if (nCols <= 0) {
                            m_Log.warn("Box-Count <=0 : " + nCols);
                            nCols = 1;
                        }
                        boxWidth = rect.width / nCols;
                    } catch (NumberFormatException ex) {
                        m_Log.warn("Bad Box-Count: " + progress);
                    }
                }

                // The row count is optional: with only a column count, boxHeight keeps the line
                // height, and any arguments after the second are ignored.
                if (args.length > 1) {
                    try {
                        nRows = Integer.parseInt(args[1].trim());
                        if (nRows <= 0) {
                            m_Log.warn("Box-Count <=0 : " + nRows);
                            nRows = 1;
                        }
                        boxHeight = rect.height / nRows;
                    } catch (NumberFormatException ex) {
                        m_Log.warn("Bad Box-Count: " + progress);
                    }
                }
            } else {
                // Any other value is read as an explicit box width, such as "240" giving 240; a
                // non-number logs a warning and falls back to ascent plus descent.
                try {
                    boxWidth = Integer.parseInt(progress.trim());
                } catch (NumberFormatException ex) {
                    m_Log.warn("Bad LineGridProgression: " + progress);
                    boxWidth = (int) (measurer.getAscent() + measurer.getDescent());
                }
            }
        }

        GGrid ggrid = new GGrid();
        ggrid.setBoxSize(new java.awt.Dimension(boxWidth, boxHeight));
        ggrid.setConstructionColor(null);
        ggrid.setFont(com.alvator.graphics.font.Font.getAWTFont20(font), measurer);
        ggrid.setFontColor(StandardColor.lookup(grid.getFontColor()));
        ggrid.setFontUnderline(grid.isFontUnderline());
        ggrid.setFontStrikethrough(grid.isFontStrikethrough());
        ggrid.setGlyphOrientation(GlyphOrientation.get(grid.getGlyphOrientation()));
        // Exactly "Ideograph" selects mode 1 and every other value mode 2; a null mode throws
        // NullPointerException.
        ggrid.setGridMode(grid.getLineGridMode().equals("Ideograph") ? 1 : 2);
        ggrid.setRectangle(rect);
        ggrid.setString(grid.getText());
        ggrid.setWritingMode(WritingMode.get(grid.getWritingMode()));
        ggrid.setCharacterOffset(grid.getCharacterOffsetX(), grid.getCharacterOffsetY());
        ggrid.setBoxDrawing(StandardColor.lookup(grid.getBoxBorderColor()), grid.isBoxBorderTop(), grid.isBoxBorderSide(),
                grid.isBoxBorderBottom(), grid.getBoxBorderHeight());

        return ggrid;
    }

// +--------------------------------------------------------------------------+
// |                                Fields                                    |
// +--------------------------------------------------------------------------+
    private static final ElxLoggerJ m_Log = ElxLoggerJ.getLogger(GridRenderer.class);
}
