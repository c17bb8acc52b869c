package com.alvator.canvas.geometry;

import com.alvator.arch.ElxLoggerJ;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.StringTokenizer;

/**
 * Rectangle extended...
 */
public class RectangleEx
    implements Cloneable
{

    /**
     * Fields hold edges, not a position and size; width is right - left, and nothing keeps left <=
     * right unless normalize is called.
     */
    public int left;
    public int top;
    public int right;
    public int bottom;

    @Override
    public String toString() {
        // This form is what the String constructor parses back.
        return "("
                + left + ","
                + top + ","
                + right + ","
                + bottom
                + ")";
    }

    /**
     * Basic constructor
     *
     * @param x         Left position
     * @param y         Top position
     * @param cx        Right position
     * @param cy        Bottom position
     */
    public RectangleEx(int x, int y, int cx, int cy) {
        this.left = x;
        this.top = y;
        this.right = cx;
        this.bottom = cy;
    }

    /**
     * Constructor from top left position and size
     *
     * @param topleft       Top left position
     * @param size          Size of the rectangle
     */
    public RectangleEx(Point topleft, Dimension size) {
        this.left = topleft.x;
        this.top = topleft.y;
        this.right = topleft.x + size.width;
        this.bottom = topleft.y + size.height;
    }

    /**
     * Constructor using two corner positions
     *
     * @param topleft       Top left position
     * @param bottomright   Bottom right position
     */
    public RectangleEx(Point topleft, Point bottomright) {
        this.left = topleft.x;
        this.top = topleft.y;
        this.right = bottomright.x;
        this.bottom = bottomright.y;
    }

    /**
     * Constructor for zero size rectangle at a position
     *
     * @param x     X-coordinate
     * @param y     Y-coordinate
     */
    public RectangleEx(int x, int y) {
        this.left = x;
        this.top = y;
        this.right = x;
        this.bottom = y;
    }

    /**
     * Constructor for zero size rectangle
     *
     * @param topleft   Position
     */
    public RectangleEx(Point topleft) {
        this.left = topleft.x;
        this.top = topleft.y;
        this.right = topleft.x;
        this.bottom = topleft.y;
    }

    /**
     * Constructor parsing a string generated from the toString method
     *
     * @param s     String value to parse
     */
    public RectangleEx(String s) {
        try {
            // Treats brackets and commas as separators, so "(1,2,3,4)" yields four tokens. Fewer
            // than four tokens throw NoSuchElementException, which is not caught here; only bad
            // numbers reset all to zero.
            StringTokenizer tokens = new StringTokenizer(s, "(,)", false);
            left = Integer.parseInt(tokens.nextToken(),10);
            top = Integer.parseInt(tokens.nextToken(),10);
            right = Integer.parseInt(tokens.nextToken(),10);
            bottom = Integer.parseInt(tokens.nextToken(),10);
        } catch (NumberFormatException nfex) {
            left = top = right = bottom = 0;
            ElxLoggerJ.getLogger(RectangleEx.class).warn("Error parsing \"" + s + "\": " + nfex,nfex);
        }
    }

    /**
     * Constructor using a Java rectangle
     */
    public RectangleEx(Rectangle r) {
        this.left = r.x;
        this.top = r.y;
        this.right = r.x + r.width;
        this.bottom = r.y + r.height;
    }

    /**
     * Get top left position
     *
     * @return      Top left position as a point
     */
    public Point leftTop() {
        return new Point(left,top);
    }

    /**
     * Get top right position
     *
     * @return      Top right position as a point
     */
    public Point rightTop() {
        return new Point(right,top);
    }

    /**
     * Get bottom left position
     *
     * @return      Bottom left position as a point
     */
    public Point leftBottom() {
        return new Point(left,bottom);
    }

    /**
     * Get bottom right position
     *
     * @return      Bottom right position as a point
     */
    public Point rightBottom() {
        return new Point(right,bottom);
    }

    /**
     * Get center
     *
     * @return      Center position as a point
     */
    public Point center() {
        // Integer halves are truncated; a 5-wide rectangle at left 0 has centre x 2.
        return new Point(left+(right-left)/2,top+(bottom-top)/2);
    }

    /**
     * Get vertical center
     *
     * @return      Vertical middle
     */
    public int verticalCenter() {
        return top+(bottom-top)/2;
    }

    /**
     * Get horizontal center
     *
     * @return      Horizontal middle
     */
    public int horizontalCenter() {
        return left+(right-left)/2;
    }

    /**
     * Set top left position
     *
     * @param topleft  New top left position
     */
    public void leftTop(Point topleft) {
        left = topleft.x;
        top = topleft.y;
    }

    /**
     * Set top right position
     *
     * @param topright  New top right position
     */
    public void rightTop(Point topright) {
        right = topright.x;
        top = topright.y;
    }

    /**
     * Set bottom left position
     *
     * @param bottomleft  New bottom left position
     */
    public void leftBottom(Point bottomleft) {
        left = bottomleft.x;
        bottom = bottomleft.y;
    }

    /**
     * Set bottom right position
     *
     * @param bottomright  New bottom right position
     */
    public void rightBottom(Point bottomright) {
        right = bottomright.x;
        bottom = bottomright.y;
    }

    /**
     * Grow rectangle by a fixed amount.
     * The amount is subtracted from the position of and added to the size of the rectangle.
     *
     * @param amount        Grow amount
     * @return              This rectangle grown
     */
    public RectangleEx grow(int amount) {
        // Negative amounts shrink the rectangle; the object is changed and returned for chaining.
        return grow(amount,amount);
    }

    /**
     * Grow rectangle by a fixed amount horizontally and vertically.
     * The amount is subtracted from the position of and added to the size of the rectangle.
     *
     * @param xamount       Horizontal grow amount
     * @param yamount       Vertical grow amount
     * @return              This rectangle grown
     */
    public RectangleEx grow(int xamount, int yamount) {
        left -= xamount;
        top -= yamount;
        right += xamount;
        bottom += yamount;
        return this;
    }

    /**
     * Move rectangle by a fixed amount.
     * The moving does not change the size of the rectangle
     *
     * @param xamount       Horizontal move amount
     * @param yamount       Vertical move amount
     * @return              This rectangle moved
     */
    public RectangleEx move(int xamount, int yamount) {
        left += xamount;
        top += yamount;
        right += xamount;
        bottom += yamount;
        return this;
    }

    /**
     * Move rectangle to a top left position.
     * The moving does not change the size of the rectangle
     *
     * @param newtopleft        New top left position
     * @return                  This rectangle moved
     */
    public RectangleEx moveTo(Point newtopleft) {
        // Right and bottom are updated first because they use the old left and top to keep the
        // size.
        right = newtopleft.x + right - left;
        bottom = newtopleft.y + bottom - top;
        left = newtopleft.x;
        top = newtopleft.y;
        return this;
    }

    /**
     * Get width of rectangle
     *
     * @return          Rectangle width
     */
    public int width() {
        return right-left;
    }

    /**
     * Get height of rectangle
     *
     * @return          Rectangle height
     */
    public int height() {
        return bottom-top;
    }

    /**
     * Normalize rectangle.
     * If the right position is less than the left position and/or
     * if the bottom position is less than the top position
     * then swap positions so left is always less than right and top is always less than bottom.
     * Nothing is done if the left and right positions are equal and/or the top and bottom positions are equal
     *
     * @return          This rectangle normalized
     */
    public RectangleEx normalize() {
        // Equal edges are left alone, so a zero-size rectangle stays empty.
        if (right<left) {
            int t = right;
            right = left;
            left = t;
        }
        if (bottom<top) {
            int t = bottom;
            bottom = top;
            top = t;
        }
        return this;
    }

    /**
     * Zero size test.
     *
     * @return      True if the width or height of this rectangle is zero or negative.
     */
    public boolean isEmpty() {
        // Zero or negative width or height counts as empty.
        if (left>=right) return true;
        if (top>=bottom) return true;
        return false;
    }

    /**
     * Point inside test (inclusive)
     *
     * @param point     Point to test
     * @return          True if the point is inside this rectangle
     */
    public boolean contains(Point point) {
        // Edges are inclusive, so points on the right and bottom lines are inside.
        return point.x>=left
                && point.x<=right
                && point.y>=top
                && point.y<=bottom;
    }

    /**
     * Rectangle inside test (inclusive)
     *
     * @param rect      Rectangle to test
     * @return          True if the specified rectangle is contained within this rectangle
     */
    public boolean contains(RectangleEx rect) {
        return rect.left>=left
                && rect.right<=right
                && rect.top>=top
                && rect.bottom<=bottom;
    }

    /**
     * Rectangle overlap test
     *
     * @param rect      Rectangle to test with
     * @return          True if the specified rectangle overlaps with this rectangle
     */
    public boolean intersects(RectangleEx rect) {
        int left2 = Math.max(rect.left,left);
        int top2 = Math.max(rect.top,top);
        int right2 = Math.min(rect.right,right);
        int bottom2 = Math.min(rect.bottom,bottom);
        // Uses >= 0, so rectangles that only touch along an edge or corner count as overlapping.
        return (right2-left2)>=0 && (bottom2-top2)>=0;
    }

    /**
     * Equals test via member comparison using object conversion
     *
     * @param obj       Rectangle object to test
     * @return          True if the specified rectangle is identical to this rectangle
     */
    @Override
    public boolean equals(Object obj) {
        // equals is overridden together with hashCode, so equal rectangles hash alike.
        if (!(obj instanceof RectangleEx)) return false;
        RectangleEx rect = (RectangleEx)obj;
        return left==rect.left
                && right==rect.right
                && top==rect.top
                && bottom==rect.bottom;
    }

    @Override
    public int hashCode() {
        return ((left*31 + top)*31 + right)*31 + bottom;
    }

    /**
     * Clone method (appeases the compiler - Object.clone() is not public)
     *
     * @return          Member by member copy
     */
    @Override
    public Object clone() {
        // Shallow copy is enough, since all fields are ints.
        try {
            return super.clone();
        } catch (CloneNotSupportedException cnsex) {
            throw new RuntimeException("RectangleEx clone not supported",cnsex);
        }
    }

    /**
     * Limit rectangle within another rectangle
     * Adjusts the position and size of this rectangle if needed to ensure it is contained within a given rectangle.
     *
     * @param rect     Rectangle to limit this one to
     * @return         This rectangle limited to the given one
     */
    public RectangleEx limitTo(RectangleEx rect) {
        // Clipping can make this rectangle empty or inverted when the two do not overlap.
        if (left<rect.left) left = rect.left;
        if (top<rect.top) top = rect.top;
        if (right>rect.right) right = rect.right;
        if (bottom>rect.bottom) bottom = rect.bottom;
        return this;
    }

    /**
     * Constrain rectangle within another rectangle.
     * Adjusts the position of this rectangle if needed to ensure it is contained within a given rectangle.
     * The size of this rectangle will not be altered.
     *
     * @param rect     Rectangle to constrain this one to
     * @return         This rectangle constrained to the given one
     */
    public RectangleEx constrainTo(RectangleEx rect) {
        // If this rectangle is larger than the limit, the left or top edge wins and it still
        // overflows on the far side.
        int cx = width(), cy = height();
        if (left<rect.left) {
            left = rect.left;
            right = left+cx;
        } else if (right>rect.right) {
            right = rect.right;
            left = right-cx;
        }
        if (top<rect.top) {
            top = rect.top;
            bottom = top+cy;
        } else if (bottom>rect.bottom) {
            bottom = rect.bottom;
            top = bottom-cy;
        }
        return this;
    }

    /**
     * Union of rectangles
     * Returns a rectangle which completely contains both this rectangle and a specified rectangle.
     *
     * @param rect     Rectangle to create the union with
     * @return         The rectangle created by combining this and the specified rectangle
     */
    public RectangleEx union(RectangleEx rect) {
        // The result is a new rectangle; neither input is changed.
        return new RectangleEx(
                (left<rect.left) ? left : rect.left,
                (top<rect.top) ? top : rect.top,
                (right>rect.right) ? right : rect.right,
                (bottom>rect.bottom) ? bottom : rect.bottom
        );
    }

    /**
     * Union of rectangle and point
     * Returns a rectangle which completely contains this rectangle and a specified point.
     *
     * @param point    Point to create the union with
     * @return         The rectangle created by expanding this rectangle to include the specified point
     */
    public RectangleEx union(Point point) {
        return new RectangleEx(
                (left<point.x) ? left : point.x,
                (top<point.y) ? top : point.y,
                (right>point.x) ? right : point.x,
                (bottom>point.y) ? bottom : point.y
        );
    }

}
