/*
 * Turns a Grid element into a configured GGrid and draws it on the context's glint. buildGrid
 * measures the element's font with an AWT measurer and derives the box width and height from the
 * line-grid progression setting. It then copies the element's font, colour, text, writing mode,
 * offsets and border settings onto the grid. Because buildGrid is public and static, a grid can be
 * built without being drawn.
 */
package com.alvator.report2.physical.glint;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.glint.GlintRenderContext;
import com.alvator.graphics.GlyphOrientation;
import com.alvator.graphics.WritingMode;
import com.alvator.graphics.font.AWTFontMeasurerFactory;
import com.alvator.graphics.font.Font;
import com.alvator.graphics.font.IFontMeasurer;
import com.alvator.report2.logical.model.Grid;
import com.alvator.report2.logical.model.LogicalElement;
import com.alvator.report2.physical.PhysicalRenderContext;
import com.alvator.ui.StandardColor;

import java.awt.Dimension;
import java.awt.Rectangle;

public class GridRenderer extends BasicPhysicalRenderer {
    public void render(PhysicalRenderContext physicalContext,
                       LogicalElement elem) {
        Grid gridElem = (Grid) elem;
        GlintRenderContext context = (GlintRenderContext) physicalContext;
        GGrid grid = buildGrid(gridElem);
        grid.draw(context.getGlint());
    }

    public static GGrid buildGrid(Grid gridElem) {
        int left = gridElem.getLeft();
        int top = gridElem.getTop();
        int width = gridElem.getWidth();
        int height = gridElem.getHeight();

        String lineGridProgression = gridElem.getLineGridProgression();

        Font font = new Font(gridElem.getFontName(), gridElem.isFontBold(),
                gridElem.isFontItalic(), gridElem.getFontSize());

        IFontMeasurer fontMeasurer = new AWTFontMeasurerFactory().getInstance(
                font);

        Rectangle rectangle = new Rectangle(left, top, width, height);

        // By default the box width is ascent plus descent and the box height is the full font
        // height; Text-Height keeps both values.
        int boxWidth = (int) (fontMeasurer.getAscent()
                + fontMeasurer.getDescent());

        int boxHeight = (int) fontMeasurer.getHeight();

        if (TEXT_HEIGHT.equals(lineGridProgression)) {
            // keep the font-based defaults
        } else if (LINE_HEIGHT.equals(lineGridProgression)) {
            // Line-Height uses the font height for the width as well.
            boxWidth = (int) fontMeasurer.getHeight();
        } else if (lineGridProgression.startsWith(BOX_COUNT)) {
            // Box-Count takes one or two numbers after the keyword: the first divides the
            // rectangle width and the second divides its height. For "Box-Count 10 5" on a 2000 by
            // 600 rectangle the boxes are 200 by 120, and integer division drops any remainder.
            String[] numbers = lineGridProgression.substring(BOX_COUNT.length()).trim().split("\\s+");
            for (int i = 0, count = numbers.length; i < count; i++) {
                try {
                    int n = Integer.parseInt(numbers[0].trim());
                    // A zero or negative count is logged and treated as 1, so the box spans the
                    // whole side instead of causing a division by zero.
                    if (n <= 0) {
                        m_Log.warn("Box-Count <=0 : " + n);
                        n = 1;
                    }
                    boxWidth = rectangle.width / n;
                } catch (NumberFormatException e) {
                    m_Log.warn("Bad Box-Count: " + lineGridProgression);
                }
            }

            if (numbers.length > 1) {
                int y = 1;
                try {
                    int n = Integer.parseInt(numbers[1].trim());
                    if (n <= 0) {
                        m_Log.warn("Box-Count <=0 : " + n);
                        n = 1;
                    }
                    boxHeight = rectangle.height / n;
                } catch (NumberFormatException e) {
                    m_Log.warn("Bad Box-Count: " + lineGridProgression);
                }
            }
        } else {
            // Any other value is read as an explicit box width, such as "240"; if it is not an
            // integer, the width falls back to ascent plus descent.
            try {
                boxWidth = Integer.parseInt(lineGridProgression.trim());
            } catch (NumberFormatException e) {
                m_Log.warn("Bad LineGridProgression: " + lineGridProgression);
                boxWidth = (int) (fontMeasurer.getAscent()
                        + fontMeasurer.getDescent());
            }
        }

        GGrid grid = new GGrid();

        grid.setBoxSize(new Dimension(boxWidth, boxHeight));
        // Construction lines are switched off, so drawConstructionLines draws nothing for grids
        // built here.
        grid.setConstructionColor(null);
        grid.setFont(Font.getAWTFont20(font), fontMeasurer);
        grid.setFontColor(StandardColor.lookup(gridElem.getFontColor()));
        grid.setFontUnderline(gridElem.isFontUnderline());
        grid.setFontStrikethrough(gridElem.isFontStrikethrough());
        grid.setGlyphOrientation(GlyphOrientation.get(gridElem.getGlyphOrientation()));
        // Ideograph maps to grid mode 1 and every other value maps to 2.
        grid.setGridMode(gridElem.getLineGridMode().equals("Ideograph") ? 1 : 2);
        grid.setRectangle(rectangle);
        grid.setString(gridElem.getText());
        grid.setWritingMode(WritingMode.get(gridElem.getWritingMode()));
        grid.setCharacterOffset(gridElem.getCharacterOffsetX(), gridElem.getCharacterOffsetY());
        grid.setBoxDrawing(StandardColor.lookup(gridElem.getBoxBorderColor()),
                gridElem.isBoxBorderTop(), gridElem.isBoxBorderSide(),
                gridElem.isBoxBorderBottom(), gridElem.getBoxBorderHeight());
        return grid;
    }

    public static final String TEXT_HEIGHT = "Text-Height";
    public static final String LINE_HEIGHT = "Line-Height";
    public static final String BOX_COUNT = "Box-Count";

    private static final ElxLoggerJ m_Log = ElxLoggerJ.getLogger(GridRenderer.class);
}
