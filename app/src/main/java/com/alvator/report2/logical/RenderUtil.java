/*
 * Static layout helpers for logical report elements. growShrinkBodyPart and growShrinkRectangle
 * resize a body part or rectangle to fit its children when its raw element allows growing or
 * shrinking, and clip it otherwise. Both rely on calcBottom, which adds border and padding from
 * the getBorder and getPadding lookups. The other helpers test whether a page has no visible
 * content, empty such a page's body, and check a table-of-contents split setting. The only shared
 * state is the logger.
 */
package com.alvator.report2.logical;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.graphics.BorderStyle;
import com.alvator.report2.logical.model.Body;
import com.alvator.report2.logical.model.BodyPart;
import com.alvator.report2.logical.model.ClipUtil;
import com.alvator.report2.logical.model.Columns;
import com.alvator.report2.logical.model.IBody;
import com.alvator.report2.logical.model.ILogicalElementHolder;
import com.alvator.report2.logical.model.LogicalElement;
import com.alvator.report2.logical.model.LogicalElementHolder;
import com.alvator.report2.logical.model.Page;
import com.alvator.report2.logical.model.Rectangle;
import com.alvator.report2.logical.model.SizableElement;
import com.alvator.report2.raw.model.RawElement;
import com.alvator.report2.raw.model.RawElementHolder;
import com.alvator.report2.raw.model.RawModelElement;
import com.alvator.sax.IBean;

import java.util.Iterator;

public class RenderUtil {

    /**
     * Sets the body part's height to the content bottom from calcBottom when the raw holder allows
     * that direction, and clips the part otherwise. Unlike growShrinkRectangle, the bottom is used
     * as is, with the part's top still included. Example: height 100, bottom 140 and growable
     * gives 140; if the part is only shrinkable, the height stays 100 and the part is clipped.
     */
    public static void growShrinkBodyPart(BodyPart bodyPart) {
        RawElementHolder rawBodyPart = (RawElementHolder) bodyPart.getRaw();
        // With no raw holder, only an error is logged; the height is neither changed nor clipped.
        if (rawBodyPart == null) {
            m_Log.error("growShrinkBodyPart(" + bodyPart.getTagName() + ") raw is null");
            return;
        }
        boolean g = rawBodyPart.isGrowable();
        boolean s = rawBodyPart.isShrinkable();
        if (!g && !s) {
            ClipUtil.clipHolder(bodyPart);
            return;
        }
        int height = bodyPart.getHeight();
        int bottom = calcBottom(bodyPart);
        if (g && height < bottom) {
            bodyPart.setHeight(bottom);
        } else if (s && height > bottom) {
            bodyPart.setHeight(bottom);
        } else {
            // Reached when the height already equals the bottom, or when the needed direction is
            // not allowed.
            ClipUtil.clipHolder(bodyPart);
        }
    }

    /**
     * Makes the same grow, shrink or clip choice as growShrinkBodyPart, but turns calcBottom's
     * result into a height by subtracting the rectangle's top, floored at zero. Example: top 30,
     * top and bottom borders 1 wide, padding 2 on each side, and one child at top 35 with height
     * 50. calcBottom goes 33, then 85, then 88, and rounds up to 100, so the target height is 70.
     */
    public static void growShrinkRectangle(Rectangle rectangle) {
        RawModelElement raw = rectangle.getRaw();
        boolean g = raw.isGrowable();
        boolean s = raw.isShrinkable();
        if (!g && !s) {
            ClipUtil.clipHolder(rectangle);
            return;
        }
        int height = rectangle.getHeight();
        int bottom = calcBottom(rectangle);
        // Rounding happens inside calcBottom before the top is subtracted, so the height is a
        // multiple of 20 only when the top is.
        bottom = Math.max(0, bottom - rectangle.getTop());
        if (g && height < bottom) {
            rectangle.setHeight(bottom);
        } else if (s && height > bottom) {
            rectangle.setHeight(bottom);
        } else {
            ClipUtil.clipHolder(rectangle);
        }
    }

    /**
     * Starts at the holder's top plus top border and padding, raises that to the largest child top
     * plus height, adds bottom border and padding, and rounds up to a multiple of 20. With no
     * children, the result is just top plus border and padding, rounded.
     */
    public static int calcBottom(ILogicalElementHolder holder) {

        int bottom = 0;

        bottom = holder.getTop();
        bottom += getBorderTop(holder) + getPaddingTop(holder);

        for (LogicalElement element : holder.getLogicalElementList()) {
            bottom = Math.max(bottom, element.getTop() + element.getHeight());
        }

        bottom += getBorderBottom(holder) + getPaddingBottom(holder);

        // Float division then ceil: 88 becomes 100, 100 stays 100 and 0 stays 0.
        bottom = (int) Math.ceil((float) bottom / 20f) * 20;

        return bottom;
    }

    /**
     * Horizontal counterpart of calcBottom, using left edges and widths but with no rounding.
     * Example: left 10, no border or padding, and children ending at 40 and 75 give 75.
     */
    public static int calcRight(ILogicalElementHolder holder) {

        int right = 0;

        right = holder.getLeft();
        right += getBorderLeft(holder) + getPaddingLeft(holder);

        for (LogicalElement element : holder.getLogicalElementList()) {
            right = Math.max(right, element.getLeft() + element.getWidth());
        }

        right += getPaddingRight(holder) + getBorderRight(holder);

        return right;
    }

    /**
     * Gives the border width unless the style is NONE. Rectangle is checked before RawElement, and
     * any other bean, or null, gives 0.
     */
    public static int getBorderWidth(IBean raw) {
        if (raw instanceof Rectangle) {
            Rectangle r = (Rectangle) raw;
            if (BorderStyle.NONE == BorderStyle.get(r.getBorderStyle())) {
                return 0;
            }
            return r.getBorderWidth();
        }
        if (raw instanceof RawElement) {
            RawElement e = (RawElement) raw;
            if (BorderStyle.NONE == BorderStyle.get(e.getBorderStyle())) {
                return 0;
            }
            return e.getBorderWidth();
        }
        return 0;
    }

    /**
     * Counts the width only when the style is not NONE and the top side is enabled; other types
     * give 0. The left, bottom and right variants below follow the same rule for their own side.
     */
    public static int getBorderTop(IBean raw) {
        if (raw instanceof Rectangle) {
            Rectangle r = (Rectangle) raw;
            if (BorderStyle.get(r.getBorderStyle()) != BorderStyle.NONE
                    && r.isBorderTop()) {
                return r.getBorderWidth();
            }
            return 0;
        }
        if (raw instanceof RawElement) {
            RawElement e = (RawElement) raw;
            if (BorderStyle.get(e.getBorderStyle()) != BorderStyle.NONE
                    && e.isBorderTop()) {
                return e.getBorderWidth();
            }
            return 0;
        }
        return 0;
    }

    public static int getBorderLeft(IBean raw) {
        if (raw instanceof Rectangle) {
            Rectangle r = (Rectangle) raw;
            if (BorderStyle.get(r.getBorderStyle()) != BorderStyle.NONE
                    && r.isBorderLeft()) {
                return r.getBorderWidth();
            }
            return 0;
        }
        if (raw instanceof RawElement) {
            RawElement e = (RawElement) raw;
            if (BorderStyle.get(e.getBorderStyle()) != BorderStyle.NONE
                    && e.isBorderLeft()) {
                return e.getBorderWidth();
            }
            return 0;
        }
        return 0;
    }

    public static int getBorderBottom(IBean raw) {
        if (raw instanceof Rectangle) {
            Rectangle r = (Rectangle) raw;
            if (BorderStyle.get(r.getBorderStyle()) != BorderStyle.NONE
                    && r.isBorderBottom()) {
                return r.getBorderWidth();
            }
            return 0;
        }
        if (raw instanceof RawElement) {
            RawElement e = (RawElement) raw;
            if (BorderStyle.get(e.getBorderStyle()) != BorderStyle.NONE
                    && e.isBorderBottom()) {
                return e.getBorderWidth();
            }
            return 0;
        }
        return 0;
    }

    public static int getBorderRight(IBean raw) {
        if (raw instanceof Rectangle) {
            Rectangle r = (Rectangle) raw;
            if (BorderStyle.get(r.getBorderStyle()) != BorderStyle.NONE
                    && r.isBorderRight()) {
                return r.getBorderWidth();
            }
            return 0;
        }
        if (raw instanceof RawElement) {
            RawElement e = (RawElement) raw;
            if (BorderStyle.get(e.getBorderStyle()) != BorderStyle.NONE
                    && e.isBorderRight()) {
                return e.getBorderWidth();
            }
            return 0;
        }
        return 0;
    }

    /**
     * Padding is read only from a Rectangle, and any other bean gives 0; getPaddingLeft and
     * getPaddingRight work the same way.
     */
    public static int getPaddingTop(IBean raw) {
        if (raw instanceof Rectangle) {
            Rectangle r = (Rectangle) raw;
            return r.getPaddingTop();
        }
        return 0;
    }

    /**
     * Unlike the other padding lookups, this one also reads the bottom padding from a
     * LogicalElementHolder's raw holder, giving 0 when that raw is null.
     */
    public static int getPaddingBottom(IBean raw) {
        if (raw instanceof Rectangle) {
            Rectangle r = (Rectangle) raw;
            return r.getPaddingBottom();
        }
        if (raw instanceof LogicalElementHolder) {
            LogicalElementHolder holder = (LogicalElementHolder) raw;
            RawElementHolder rawHolder = (RawElementHolder) holder.getRaw();
            if (rawHolder != null) {
                return rawHolder.getPaddingBottom();
            }
            return 0;
        }
        return 0;
    }

    public static int getPaddingLeft(IBean raw) {
        if (raw instanceof Rectangle) {
            Rectangle r = (Rectangle) raw;
            return r.getPaddingLeft();
        }
        return 0;
    }

    public static int getPaddingRight(IBean raw) {
        if (raw instanceof Rectangle) {
            Rectangle r = (Rectangle) raw;
            return r.getPaddingRight();
        }
        return 0;
    }

    /**
     * Parses a trimmed width; null gives 0, while non-numeric text makes Integer.parseInt throw
     * NumberFormatException.
     */
    public static final int getBorderWidth(String s) {
        if (s == null) {
            return 0;
        }
        return Integer.parseInt(s.trim());
    }

    /**
     * A page without a body counts as blank; otherwise every body part must be blank.
     */
    public static boolean isBlank(Page page) {
        Body body = page.getBody();
        if (body == null) {
            return true;
        }
        return isBlank(body);
    }

    /**
     * A Columns part is blank only if each of its columns, checked again as a body, is blank. The
     * first non-blank part returns false, and a body with no parts is blank.
     */
    private static boolean isBlank(IBody body) {
        Iterator iter = body.getBodyPartIterator();
        while (iter.hasNext()) {
            BodyPart bodyPart = (BodyPart) iter.next();
            if (bodyPart instanceof Columns) {
                Columns columns = (Columns) bodyPart;
                Iterator columnIter = columns.getColumnIterator();
                while (columnIter.hasNext()) {
                    IBody column = (IBody) columnIter.next();
                    if (!isBlank(column)) {
                        return false;
                    }
                }
            } else if (!isBlank(bodyPart)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Blank means no logical elements, plus either shrinkable or a raw height of 0. An empty
     * shrinkable part is blank whatever its raw height.
     */
    private static boolean isBlank(BodyPart bodyPart) {
        RawModelElement raw = bodyPart.getRaw();

        int count = bodyPart.getLogicalElementCount();
        if (count != 0) {
            return false;
        }

        boolean shrinkable = raw.isShrinkable();
        if ( ! shrinkable) {
            int rawHeight = raw.getHeight();
            if (rawHeight != 0) {
                return false; // rawHeight must be 0
            }
        }

        return true;
    }

    /**
     * Removes every body part; a page with no body is left unchanged.
     */
    public static void cleanBlankPage(Page page) {
        Body body = page.getBody();
        if (body != null) {
            body.removeAllBodyParts();
        }
    }

    /**
     * Returns false only for a split of exactly "Below", compared case-sensitively; null or any
     * other value is valid.
     */
    public static boolean isValidTOC(SizableElement toc) {
        String split = toc.getSplit();
        if ("Below".equals(split)) {
            return false;
        }
        return true;
    }

    /**
     * Used by growShrinkBodyPart to report a missing raw holder.
     */
    private static ElxLoggerJ m_Log = ElxLoggerJ.getLogger(RenderUtil.class);
}
