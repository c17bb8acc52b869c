/*
 * Turns logical report elements into Style objects holding CSS properties for HTML output. Sizes
 * and positions from the model are divided by 20 with integer division and written as px. Colours
 * go through StandardColor.lookup and are written as rgb(), with alpha turned into a separate
 * opacity value or the keyword transparent. The getStyle overloads give the visual properties, and
 * the addPositionInfo variants then add absolute left, top, width and height to a Style the caller
 * passes in. The only state is a shared two-decimal formatter.
 */
package com.alvator.report2.html;

import com.alvator.graphics.BorderStyle;
import com.alvator.graphics.font.Font;
import com.alvator.report2.font.FontUtil;
import com.alvator.report2.logical.model.Glint;
import com.alvator.report2.logical.model.Grid;
import com.alvator.report2.logical.model.Image;
import com.alvator.report2.logical.model.Line;
import com.alvator.report2.logical.model.LogicalElement;
import com.alvator.report2.logical.model.LogicalElementHolder;
import com.alvator.report2.logical.model.Page;
import com.alvator.report2.logical.model.Rectangle;
import com.alvator.report2.logical.model.Reference;
import com.alvator.report2.logical.model.SVG;
import com.alvator.report2.logical.model.TOCList;
import com.alvator.report2.logical.model.Text;
import com.alvator.report2.raw.model.PageSetup;
import com.alvator.ui.StandardColor;

import java.awt.Color;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class StyleBuilder implements HTMLConstants {
    /**
     * The page box is relative so that absolutely positioned children are laid out against it; a
     * setup width of 12000 gives 600px.
     */
    public Style getStyle(Page page) {
        PageSetup ps = page.getPageSetup();
        // add the unit
        Style result = new Style();
        result.add("position", "relative");
        result.add("width", Integer.toString(ps.getWidth() / 20) + "px");
        result.add("height", Integer.toString(ps.getHeight() / 20) + "px");

        return result;
    }

    /**
     * Same as getStyle(Page), but the height comes from the caller so a streamed page can differ
     * from the page setup height; that height is also divided by 20.
     */
    public Style getStreamedStyle(Page page, int height) {
        PageSetup ps = page.getPageSetup();
        // add the unit
        Style result = new Style();
        result.add("position", "relative");
        result.add("width", Integer.toString(ps.getWidth() / 20) + "px");
        result.add("height", Integer.toString(height / 20) + "px");

        return result;
    }

    /**
     * Background is written only when the looked-up colour has some alpha, so a fully transparent
     * colour adds nothing. Alpha 128 gives opacity 0.50 (128/255 = 0.502, formatted to two
     * places).
     */
    public Style getStyle(LogicalElementHolder g) {
        Style result = new Style();
        java.awt.Color c = StandardColor.lookup(g.getBackgroundColor());

        if (c.getAlpha() > 0) {
            result.add("background-color", rgb(c));

            // add transparency info
            if (c.getAlpha() < 255) { // semi transparent
                result.add("opacity", TWO_DP.format((double)c.getAlpha() / 255));
            }
        }

        return result;
    }

    /**
     * Background is handled as for a holder; borders are added only when the border style is not
     * NONE and at least one side is enabled.
     */
    public Style getStyle(Rectangle rect) {
        Style result = new Style();
        java.awt.Color c = StandardColor.lookup(rect.getBackgroundColor());

        if (c.getAlpha() > 0) {
            result.add("background-color", rgb(c));

            // add transparency info
            if (c.getAlpha() < 255) { // semi transparent
                result.add("opacity", TWO_DP.format((double)c.getAlpha() / 255));
            }
        }
        BorderStyle bs = BorderStyle.get(rect.getBorderStyle());

        if (bs != BorderStyle.NONE) {
            String lineStyle = bs.NAME.toLowerCase(Locale.getDefault());
            // Line styles without a matching CSS keyword (wave, dotdash, dotdotdash) fall back to
            // solid; any other name is used lowercased as the CSS border-style.
            if ("wave".equals(lineStyle))
                lineStyle = "solid";
            else if ("dotdash".equals(lineStyle))
                lineStyle = "solid";
            else if ("dotdotdash".equals(lineStyle))
                lineStyle = "solid";
            boolean left = rect.isBorderLeft();
            boolean top = rect.isBorderTop();
            boolean right = rect.isBorderRight();
            boolean bottom = rect.isBorderBottom();

            if (left || right || top || bottom) {
                // A border width of 30 gives 30/20 = 1px; any width under 20 gives 0px.
                String lineWeight = Integer.toString(rect.getBorderWidth() / 20) + "px";
                result.add("border-color", color(rect.getBorderColor()));

                // When all four sides are on, the shorthand properties are used; otherwise every
                // side is stated explicitly, and disabled sides get none and 0.
                if (left && right && top && bottom) {
                    result.add("border-width", lineWeight);
                    result.add("border-style", lineStyle);
                } else {
                    if (left) {
                        result.add("border-left-style", lineStyle);
                        result.add("border-left-width", lineWeight);
                    } else {
                        result.add("border-left-style", "none");
                        result.add("border-left-width", "0");
                    }
                    if (top) {
                        result.add("border-top-style", lineStyle);
                        result.add("border-top-width", lineWeight);
                    } else {
                        result.add("border-top-style", "none");
                        result.add("border-top-width", "0");
                    }
                    if (right) {
                        result.add("border-right-style", lineStyle);
                        result.add("border-right-width", lineWeight);
                    } else {
                        result.add("border-right-style", "none");
                        result.add("border-right-width", "0");
                    }
                    if (bottom) {
                        result.add("border-bottom-style", lineStyle);
                        result.add("border-bottom-width", lineWeight);
                    } else {
                        result.add("border-bottom-style", "none");
                        result.add("border-bottom-width", "0");
                    }
                }
            }
        }

        return result;
    }

    public Style getStyle(Text text) {
        Style result = new Style();
        // The font comes from FontUtil rather than from the Text directly; size 240 gives 12px.
        // Bold and italic are always written, as normal when off, so the result does not depend on
        // the surrounding style.
        result.add("color", color(text.getFontColor()));
        Font f = FontUtil.getFont(text);
        result.add("font-family", f.getName());
        result.add("font-size", (f.getSize() / 20) + "px");
        result.add("font-weight", f.isBold() ? "bold" : "normal");
        result.add("font-style", f.isItalic() ? "italic" : "normal");
        // Lowercasing with ENGLISH keeps "LEFT" mapping to "left" whatever the default locale is.
        result.add("text-align", text.getTextAlign().toLowerCase(Locale.ENGLISH));

        if (text.isFontUnderline())
            result.add("text-decoration", "underline");

        return result;
    }

    /**
     * Starts from the style the matching getStyle overload gives for the grid, then removes and
     * re-adds text-align so center replaces whatever value that style held.
     */
    public Style getCellStyle(Grid grid) {
        Style result = getStyle(grid);
        result.remove("text-align");
        result.add("text-align", "center"); // default to centre

        // With all three box flags set, one colour and width cover every side. With only some set,
        // top and bottom follow their own flags and the side flag controls left and right
        // together. With none set, no border properties are added.
        if (grid.isBoxBorderBottom() && grid.isBoxBorderSide() && grid.isBoxBorderTop()) {
            result.add("border-color", color(grid.getBoxBorderColor()));
            result.add("border-width", "1px");
            result.add("border", "solid");
        } else if (grid.isBoxBorderBottom() || grid.isBoxBorderSide() || grid.isBoxBorderTop()) {
            result.add("border-color", color(grid.getBoxBorderColor()));
            result.add("border-width", "1px");
            result.add("border-bottom-style", grid.isBoxBorderBottom() ? "solid" : "none");
            result.add("border-top-style", grid.isBoxBorderTop() ? "solid" : "none");
            if (grid.isBoxBorderSide()) {
                result.add("border-left-style", "solid");
                result.add("border-right-style", "solid");
            } else {
                result.add("border-left-style", "none");
                result.add("border-right-style", "none");
            }
        }
        return result;
    }

    /**
     * Image, Glint, SVG and Reference contribute no visual properties of their own.
     */
    public Style getStyle(Image image) {
        return new Style();
    }

    public Style getStyle(Glint glint) {
        return new Style();
    }

    public Style getStyle(SVG svg) {
        return new Style();
    }

    public Style getStyle(Reference reference) {
        return new Style();
    }

    /**
     * Returns null rather than an empty Style, unlike the other element overloads.
     */
    public Style getStyle(Line line) {
        return null;
    }

    /**
     * Gives the keyword transparent for zero alpha; any other alpha is dropped and only the RGB
     * channels are written.
     */
    private String color(String value) {
        Color color = StandardColor.lookup(value);

        if (color.getAlpha() == 0) { // fully transparent
            return "transparent";
        } else {
            return rgb(color);
        }
    }

    /**
     * Alpha is not written here; callers that need it add opacity or transparent themselves.
     */
    private String rgb(Color c) {
        return "rgb(" + (c.getRed()) + "," + (c.getGreen()) + "," + (c.getBlue()) + ")";
    }

    /**
     * decreaseX and decreaseY are added after the element's left and top are divided by 20, so
     * they are taken as pixels: left 400 with decreaseX 5 gives 25px.
     */
    public void addPositionInfo(LogicalElement element, Style style, int decreaseX, int decreaseY) {

        // use absolute positioning for each element.
        style.add("position", "absolute");

        style.add("left", Integer.toString(decreaseX + element.getLeft() / 20) + "px");
        style.add("top", Integer.toString(decreaseY + element.getTop() / 20) + "px");
        style.add("width", Integer.toString(element.getWidth() / 20) + "px");
        style.add("height", Integer.toString(element.getHeight() / 20) + "px");

    }

    /**
     * Unlike the element variant, all four values here are divided by 20 and no pixel offset is
     * added.
     */
    public void addPositionInfo(Style style, int left, int top, int width, int height) {
        // use absolute positioning for each element.
        style.add("position", "absolute");

        style.add("left", Integer.toString(left / 20) + "px");
        style.add("top", Integer.toString(top / 20) + "px");
        style.add("width", Integer.toString(width / 20) + "px");
        style.add("height", Integer.toString(height / 20) + "px");
    }

    /**
     * Without a border this is the same as addPositionInfo; with one, the width and height are
     * reduced by the drawn borders.
     */
    public void addRectPositionInfo(Rectangle r, Style style, int decreaseX, int decreaseY) {
        int weight = r.getBorderWidth();
        BorderStyle bs = BorderStyle.get(r.getBorderStyle());

        if (bs == BorderStyle.NONE) {
            addPositionInfo(r, style, decreaseX, decreaseY);
            return;
        }

        // use absolute positioning for each element.
        style.add("position", "absolute");

        style.add("left", Integer.toString(decreaseX + r.getLeft() / 20) + "px");
        style.add("top", Integer.toString(decreaseY + r.getTop() / 20) + "px");
        int width = r.getWidth();
        // Each drawn side removes one border weight, so that under the default content-box sizing
        // the border plus the content fills the element's box; 2000 wide with left and right
        // borders of 40 leaves 1920, or 96px.
        if (r.isBorderLeft()) {
            width -= weight;
        }
        if (r.isBorderRight()) {
            width -= weight;
        }
        // Rounds up instead of truncating, so 1930 gives 97px rather than 96px.
        style.add("width", Integer.toString((int)Math.ceil(width / 20f)) + "px");
        int height = r.getHeight();
        if (r.isBorderTop()) {
            height -= weight;
        }
        if (r.isBorderBottom()) {
            height -= weight;
        }
        style.add("height", Integer.toString((int)Math.ceil(height / 20f)) + "px");

    }

    public void addPositionInfo(LogicalElementHolder holder, Style style, int decreaseX, int decreaseY) {
        // A TOCList box takes the full width and 12px of height per contained element, so 5
        // elements give 60px.
        if (holder instanceof TOCList) {
            int count = holder.getLogicalElementCount();
            // use absolute positioning for each element.
            style.add("position", "absolute");

            style.add("left", Integer.toString(decreaseX) + "px");
            style.add("top", Integer.toString(decreaseY) + "px");
            style.add("width", "100%");
            style.add("height", (count * 12) + "px");
        } else {
            // use absolute positioning for each element.
            style.add("position", "absolute");

            // Only the pixel offsets are used for left and top; the holder's own position is not
            // read here.
            style.add("left", Integer.toString(decreaseX) + "px");
            style.add("top", Integer.toString(decreaseY) + "px");
            style.add("width", Integer.toString(holder.getWidth() / 20) + "px");
            style.add("height", Integer.toString(holder.getHeight() / 20) + "px");
        }

    }

    /**
     * Locale.ROOT forces a '.' decimal separator, so opacity stays valid CSS under locales that
     * use a comma.
     */
    private static final DecimalFormat TWO_DP = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.ROOT));
}
