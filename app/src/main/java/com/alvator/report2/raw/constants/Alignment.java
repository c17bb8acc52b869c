/*
 * Defines six alignment constants, three horizontal and three vertical, each with a display name
 * and a single-bit ID, so that one horizontal choice and one vertical choice can be ORed into a
 * single int mask. getHorizontal and getVertical map names from outside to these constants, and
 * getAlignmentId combines the two into a mask. The static helpers read such a mask to place a
 * child box inside a container or to cut an image's source and target rectangles to a common size.
 * When an axis has no bit set, the positioning helpers leave that axis at the container's left or
 * top edge.
 */
package com.alvator.report2.raw.constants;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;

/**
 * Indicates position of a box within its container along an axis 
 */
public final class Alignment
{
    /**
     * The constructor arguments refer to the ID constants declared below. Because those are
     * compile-time constants, they already hold their values when these instances are built.
     */
    public static final Alignment LEFT    = new Alignment("Left", Alignment.LEFT_ID);
    public static final Alignment CENTER  = new Alignment("Center", Alignment.CENTER_ID);
    public static final Alignment RIGHT   = new Alignment("Right", Alignment.RIGHT_ID);
    public static final Alignment TOP     = new Alignment("Top", Alignment.TOP_ID);
    public static final Alignment VCENTER = new Alignment("VCenter", Alignment.VCENTER_ID);
    public static final Alignment BOTTOM  = new Alignment("Bottom", Alignment.BOTTOM_ID);

    /**
     * Each ID is a distinct bit, so a horizontal ID and a vertical ID can share one int without
     * overlapping; for example, CENTER_ID | BOTTOM_ID is 0x22.
     */
    public static final int       LEFT_ID    = 0x00000001;
    public static final int       CENTER_ID  = 0x00000002;
    public static final int       RIGHT_ID   = 0x00000004;
    public static final int       TOP_ID     = 0x00000008;
    public static final int       VCENTER_ID = 0x00000010;
    public static final int       BOTTOM_ID  = 0x00000020;

    public final String           NAME;
    public final int              ID;

    /**
     * The constructor is private and the class is final, so these six constants are the only
     * instances and can be compared by identity.
     */
    private Alignment(String name, int id)
    {
        NAME = name;
        ID = id;
    }

    /**
     * Matching is exact and case-sensitive, and null or any unknown name falls back to LEFT.
     */
    public static Alignment getHorizontal(String name)
    {
        if( LEFT.NAME.equals(name) )
            return LEFT;

        if( CENTER.NAME.equals(name) )
            return CENTER;

        if( RIGHT.NAME.equals(name) )
            return RIGHT;

        return LEFT;
    }

    /**
     * Both "Center" and "VCenter" select vertical centering, and null or any unknown name falls
     * back to TOP.
     */
    public static Alignment getVertical(String name)
    {
        if( TOP.NAME.equals(name) )
            return TOP;

        if( CENTER.NAME.equals(name) )
            return VCENTER;

        if( VCENTER.NAME.equals(name) )
            return VCENTER;

        if( BOTTOM.NAME.equals(name) )
            return BOTTOM;

        return TOP;
    }

    public static int getAlignmentId(String horizontalName, String verticalName)
    {
        // For example, ("Right", "Bottom") gives 0x04 | 0x20 = 0x24.
        return getHorizontal(horizontalName).ID | getVertical(verticalName).ID;
    }

    /**
     * Returns a new rectangle of the child's size and leaves the container unchanged. Centering
     * uses integer division: with container x 10, container width 100 and child width 51, x = 10 -
     * (51 - 100) / 2 = 10 - (-24) = 34.
     */
    public static Rectangle positionRect(Rectangle container, Dimension child, int alignId)
    {
        Rectangle r = new Rectangle(container.x, container.y, child.width, child.height);

        // CENTER is tested before RIGHT, so a mask with both bits centers the child; with neither
        // bit, the child stays at the container's left edge.
        if( (alignId & CENTER_ID) != 0 )
        {
            r.x = container.x - (child.width - container.width) / 2;
        }
        else if( (alignId & RIGHT_ID) != 0 )
        {
            r.x = container.x + container.width - child.width;
        }

        if( (alignId & VCENTER_ID) != 0 )
        {
            r.y = container.y - (child.height - container.height) / 2;
        }
        else if( (alignId & BOTTOM_ID) != 0 )
        {
            r.y = container.y + container.height - child.height;
        }

        return r;
    }

    /**
     * This version places the box the same way in double precision, so centering has no rounding:
     * with container minX 0, width 100 and child width 51, x is 24.5.
     */
    public static Rectangle2D positionRect(Rectangle2D container, double childWidth, double childHeight, int alignId)

    {
        double x = container.getMinX();
        double y = container.getMinY();

        if( (alignId & CENTER_ID) != 0 )
        {
            x -= (childWidth - container.getWidth()) / 2;
        }
        else if( (alignId & RIGHT_ID) != 0 )
        {
            x = x + container.getWidth() - childWidth;
        }

        if( (alignId & VCENTER_ID) != 0 )
        {
            y -= (childHeight - container.getHeight()) / 2;
        }
        else if( (alignId & BOTTOM_ID) != 0 )
        {
            y = y + container.getHeight() - childHeight;
        }

        return new Rectangle2D.Double(x, y, childWidth, childHeight);
    }

    /**
     * A Dimension has no position, so the result is relative to the container's own origin. A box
     * larger than the container gets negative coordinates when it is placed right, bottom or
     * centered.
     */
    public static Point getTopLeft(Dimension box, Dimension container, int alignment)
    {
        int x = 0;
        int y = 0;

        if( (alignment & CENTER_ID) != 0 )
            x = (container.width - box.width) / 2;
        else if( (alignment & RIGHT_ID) != 0 )
            x = container.width - box.width;

        if( (alignment & VCENTER_ID) != 0 )
            y = (container.height - box.height) / 2;
        else if( (alignment & BOTTOM_ID) != 0 )
            y = container.height - box.height;

        return new Point(x, y);
    }

    /**
     * Adds the container's x and y, so the result is absolute. For example, a container at (10,
     * 20) with width 100, a box of width 40 and CENTER give x = 10 + 30 = 40.
     */
    public static Point getTopLeft(Dimension box, Rectangle container, int alignment)
    {
        int x = container.x;
        int y = container.y;

        if( (alignment & CENTER_ID) != 0 )
            x += (container.width - box.width) / 2;
        else if( (alignment & RIGHT_ID) != 0 )
            x += container.width - box.width;

        if( (alignment & VCENTER_ID) != 0 )
            y += (container.height - box.height) / 2;
        else if( (alignment & BOTTOM_ID) != 0 )
            y += container.height - box.height;

        return new Point(x, y);
    }

    /**
     * Changes both rectangles in place so that the source image and its target area share a size
     * along each axis, as chosen by the alignment bits; nothing is returned.
     */
    public static void clipImageRect(Rectangle targetRect, Rectangle sourceRect, int stretchType)
    {
        if( (stretchType & LEFT_ID) != 0 )
        {
            // clip image right
            targetRect.width = Math.min(targetRect.width, sourceRect.width);
        }
        else if( (stretchType & CENTER_ID) != 0 )
        {
            // clip image at both sides
            int width = targetRect.width - sourceRect.width;

            // If the target is wider, its width shrinks to the source width and its x is set to
            // half the surplus. If the source is wider, the source origin moves right by half the
            // excess: target 100 and source 140 give width -40, so sourceRect.x grows by 20.
            if( width > 0 )
            {
                targetRect.x = width / 2;
                targetRect.width = sourceRect.width;
            }
            else if( width < 0 )
            {
                sourceRect.x -= width / 2;
            }
        }

        // This test is not chained to the LEFT/CENTER branch above. A wider target has its x set
        // to the full surplus, and a wider source has its origin moved right by the full excess,
        // which keeps its right-hand part.
        if( (stretchType & RIGHT_ID) != 0 )
        {
            // clip image left
            int width = targetRect.width - sourceRect.width;

            if( width > 0 )
            {
                targetRect.x = width;
                targetRect.width = sourceRect.width;
            }
            else if( width < 0 )
            {
                sourceRect.x -= width;
            }
        }

        // The vertical bits are alternatives in a chain: TOP keeps the upper part, VCENTER splits
        // the difference and BOTTOM keeps the lower part.
        if( (stretchType & TOP_ID) != 0 )
        {
            targetRect.height = Math.min(targetRect.height, sourceRect.height);
        }
        else if( (stretchType & VCENTER_ID) != 0 )
        {
            // clip image at both sides
            int height = targetRect.height - sourceRect.height;

            if( height > 0 )
            {
                targetRect.y = height / 2;
                targetRect.height = sourceRect.height;
            }
            else if( height < 0 )
            {
                // Here height is negative, so subtracting half of it moves the source origin down;
                // for example, height -30 increases y by 15.
                sourceRect.y -= height / 2;
            }
        }
        else if( (stretchType & BOTTOM_ID) != 0 )
        {
            int height = targetRect.height - sourceRect.height;

            if( height > 0 )
            {
                targetRect.y = height;
                targetRect.height = sourceRect.height;
            }
            else if( height < 0 )
            {
                sourceRect.y -= height;
            }
        }
    }
}
