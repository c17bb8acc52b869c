/*
 * Paints a rectangle's background and border with Java2D and computes the areas that child content
 * may use. Callers set the background, border, corner radii, padding and clip flags through the
 * setters, then call draw and query getChildRect, getChildClipRect or getChildClipShape. Border
 * sides are a bit mask of LEFT, TOP, RIGHT and BOTTOM, and a corner is rounded only when both
 * sides meeting there are in the mask. Corners are drawn as quadratic curves. Every drawing and
 * geometry method reads the state the setters leave, so the setters must run before draw or the
 * queries for their values to take effect.
 */
package com.alvator.graphics;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.GeneralPath;

public class GRectangle {

	/**
	 * Side flags are single bits that callers OR together; ALL is 0x0F, and a mask of 0 means no
	 * border sides.
	 */
	public static final int LEFT = 0x01;
	public static final int TOP = 0x02;
	public static final int RIGHT = 0x04;
	public static final int BOTTOM = 0x08;
	public static final int ALL = LEFT | TOP | RIGHT | BOTTOM;
	
	/**
	 * The constructor stores the caller's Rectangle itself, so later changes to that object move
	 * what is drawn and measured.
	 */
	private Rectangle m_Rectangle;
	
	private Color m_BackgroundColor;
	
	private BorderStyle m_BorderStyle;
	private int m_BorderWidth;
	private int m_BorderRadiusX;
	private int m_BorderRadiusY;
	/**
	 * True only when both radii are positive; setBorderRadius is the only place that sets it.
	 */
	private boolean m_Curve;
	private Color m_BorderColor;
	private int m_BorderSides;
	
	private int m_PaddingLeft;
	private int m_PaddingTop;
	private int m_PaddingRight;
	private int m_PaddingBottom;
	
	/**
	 * Together with m_PaddedClip, this decides whether padding is subtracted in getChildClipRect;
	 * m_CurvedClip also selects the rounded shape in getChildClipShape.
	 */
	private boolean m_CurvedClip;
	private boolean m_PaddedClip;
	
	public GRectangle(final Rectangle rectangle) {
		m_Rectangle = rectangle;
	}
	public void setBackground(final Color backgroundColor) {
		m_BackgroundColor = backgroundColor;
	}
	public Color getBackground() {
		return m_BackgroundColor;
	}
	/**
	 * A negative width becomes 0. A null or NONE style also forces width and sides to 0, so
	 * hasBorder turns false and getChildRect and getChildClipRect stop insetting for a border. For
	 * example, setBorder(NONE, 3, c, ALL) leaves m_BorderSides at 0.
	 */
	public void setBorder(final BorderStyle borderStyle, final int borderWidth, final Color borderColor, final int borderSides) {
		m_BorderStyle = borderStyle;
		m_BorderWidth = Math.max(0, borderWidth);
		m_BorderColor = borderColor;
		m_BorderSides = borderSides;
		if (m_BorderStyle == null || m_BorderStyle == BorderStyle.NONE) {
			m_BorderWidth = 0;
			m_BorderSides = 0;
		}
	}
	/**
	 * Negative radii become 0, and corners are curved only when both radii are positive, so (8, 0)
	 * still gives square corners.
	 */
	public void setBorderRadius(final int borderRadiusX, final int borderRadiusY) {
		m_BorderRadiusX = Math.max(0, borderRadiusX);
		m_BorderRadiusY = Math.max(0, borderRadiusY);
		m_Curve = m_BorderRadiusX > 0 && m_BorderRadiusY > 0;
	}
	/**
	 * Padding is stored as given and is not clamped, so a negative value pushes the child
	 * rectangle outward.
	 */
	public void setPadding(final int paddingLeft, final int paddingTop, final int paddingRight, final int paddingBottom) {
		m_PaddingLeft = paddingLeft;
		m_PaddingTop = paddingTop;
		m_PaddingRight = paddingRight;
		m_PaddingBottom = paddingBottom;
	}
	public void setCurvedClip(final boolean curvedClip) {
		m_CurvedClip = curvedClip;
	}
	public void setPaddedClip(final boolean paddedClip) {
		m_PaddedClip = paddedClip;
	}
	public Color getBorderColor() {
		return m_BorderColor;
	}
	public boolean willDraw() {
		return hasBackground() || hasBorder();
	}
	/**
	 * The background is filled before the border, so the border paints over the fill's edge.
	 */
	public void draw(final Graphics2D graphics) {
		drawBackground(graphics);
		drawBorder(graphics);
	}
	public void drawBackground(final Graphics2D graphics) {
		if (hasBackground()) {
			graphics.setColor(m_BackgroundColor);
			// With curves on, getFillPath rounds only the corners whose two adjoining sides both
			// carry a border; the other corners stay square.
			if (m_Curve) {
				graphics.fill(getFillPath());
			} else {
				graphics.fill(m_Rectangle);
			}
		}
	}
	public void drawBorder(final Graphics2D graphics) {
		if (hasBorder()) {
			graphics.setColor(m_BorderColor);
			// style ID 4 is a double border
			final boolean doubleBorder = m_BorderStyle.ID == 4;
			// A double border that has any nonzero radius skips the filled-rectangle routine and
			// takes the stroked path below.
			if (doubleBorder  && m_BorderRadiusX == 0 && m_BorderRadiusY == 0) {
				drawDoubleBorder(graphics);
			} else {
				// When getStroke gives null, drawSpecialBorder paints the border instead, and it
				// handles only inset, outset, groove and ridge.
				final Stroke stroke = BorderStyle.getStroke(m_BorderWidth, m_BorderStyle.ID);
				if (m_BorderSides == ALL) {
					if (stroke != null) {
						graphics.setStroke(stroke);
						// The stroke is centred on its path, so moving the path in by half the
						// width keeps the line inside m_Rectangle. For example, x=10, width=100
						// and border 4 give left 12 and width 96, and the stroke covers 10 to 110.
						// These four values feed only the drawRect branch.
						final int offset = m_BorderWidth / 2;
						final int left = m_Rectangle.x + offset;
						final int top = m_Rectangle.y + offset;
						final int width = m_Rectangle.width - m_BorderWidth;
						final int height = m_Rectangle.height - m_BorderWidth;
						if (m_Curve) {
							graphics.draw(getBorderPath());
						} else {
							graphics.drawRect(left, top, width, height);
						}
					} else {
						drawSpecialBorder(graphics);
					}
				} else {
					if (stroke != null) {
						// For a double style on some sides only, the clip is narrowed to
						// m_Rectangle while stroking and then put back, so the stroke cannot paint
						// outside the box.
						Shape clip = null;
						if (doubleBorder) {
							clip = graphics.getClip();
							graphics.clip(m_Rectangle);
						}
						graphics.setStroke(stroke);
						graphics.draw(getBorderPath());
						if (doubleBorder) {
							graphics.setClip(clip);
						}
					} else {
						drawSpecialBorder(graphics);
					}
				}
			}
		}
	}
	/**
	 * A colour with alpha 0 counts as no background.
	 */
	public boolean hasBackground() {
		return m_BackgroundColor != null && m_BackgroundColor.getAlpha() > 0;
	}
	/**
	 * All five conditions must hold. setBorder already zeroes width and sides for a null or NONE
	 * style.
	 */
	public boolean hasBorder() {
		return m_BorderColor != null && m_BorderColor.getAlpha() > 0 && m_BorderStyle != null && m_BorderSides != 0 && m_BorderWidth > 0;
	}
	public Shape getShape() {
		return getFillPath();
	}
	/**
	 * With curves and curved clipping both on, this traces the child clip rectangle with each
	 * corner radius reduced by the padding on that corner's sides. Otherwise it returns the plain
	 * child clip rectangle.
	 */
	public Shape getChildClipShape() {
		if (m_Curve && m_CurvedClip) {
			final Rectangle rect = getChildClipRect();
			final int shapeLeft = rect.x;
			final int shapeTop = rect.y;
			final int shapeRight = rect.x + rect.width;
			final int shapeBottom = rect.y + rect.height;
			final GeneralPath path = new GeneralPath();
			path.moveTo(rect.x + rect.width / 2, rect.y);
			// For example, radii 10 and 10 with right padding 4 and top padding 12 give 6 and 0.
			// The zero then forces the other value to 0, so this corner becomes square instead of
			// a flat curve.
			if ((m_BorderSides & (TOP | RIGHT)) == (TOP | RIGHT)) {
				int adjustedRadiusX = Math.max(0, m_BorderRadiusX - m_PaddingRight);
				int adjustedRadiusY = Math.max(0, m_BorderRadiusY - m_PaddingTop);
				if (adjustedRadiusY == 0) {
					adjustedRadiusX = 0;
				}
				path.lineTo(shapeRight - adjustedRadiusX, shapeTop);
				if (adjustedRadiusY > 0) {
					path.quadTo(shapeRight, shapeTop, shapeRight, shapeTop + adjustedRadiusY);
				}
			} else {
				path.lineTo(shapeRight, shapeTop);
			}
			// This corner and the top-left one test the horizontal value first, where the other
			// two test the vertical one. Either way, a zero in the tested value squares the
			// corner.
			if ((m_BorderSides & (RIGHT | BOTTOM)) == (RIGHT | BOTTOM)) {
				int adjustedRadiusX = Math.max(0, m_BorderRadiusX - m_PaddingRight);
				int adjustedRadiusY = Math.max(0, m_BorderRadiusY - m_PaddingBottom);
				if (adjustedRadiusX == 0) {
					adjustedRadiusY = 0;
				}
				path.lineTo(shapeRight, shapeBottom - adjustedRadiusY);
				if (adjustedRadiusX > 0) {
					path.quadTo(shapeRight, shapeBottom, shapeRight - adjustedRadiusX, shapeBottom);
				}
			} else {
				path.lineTo(shapeRight, shapeBottom);
			}
			if ((m_BorderSides & (LEFT | BOTTOM)) == (LEFT | BOTTOM)) {
				int adjustedRadiusX = Math.max(0, m_BorderRadiusX - m_PaddingLeft);
				int adjustedRadiusY = Math.max(0, m_BorderRadiusY - m_PaddingBottom);
				if (adjustedRadiusY == 0) {
					adjustedRadiusX = 0;
				}
				path.lineTo(shapeLeft + adjustedRadiusX, shapeBottom);
				if (adjustedRadiusY > 0) {
					path.quadTo(shapeLeft, shapeBottom, shapeLeft, shapeBottom - adjustedRadiusY);
				}
			} else {
				path.lineTo(shapeLeft, shapeBottom);
			}
			if ((m_BorderSides & (LEFT | TOP)) == (LEFT | TOP)) {
				int adjustedRadiusX = Math.max(0, m_BorderRadiusX - m_PaddingLeft);
				int adjustedRadiusY = Math.max(0, m_BorderRadiusY - m_PaddingTop);
				if (adjustedRadiusX == 0) {
					adjustedRadiusY = 0;
				}
				path.lineTo(shapeLeft, shapeTop + adjustedRadiusY);
				if (adjustedRadiusX > 0) {
					path.quadTo(shapeLeft, shapeTop, shapeLeft + adjustedRadiusX, shapeTop);
				}
			} else {
				path.lineTo(shapeLeft, shapeTop);
			}
			path.closePath();
			return path;
		} else {
			return getChildClipRect();
		}
	}
	/**
	 * Gives the content box: the outer rectangle minus the padding, minus the border width on each
	 * side present in the mask. For example, (0,0,100,50) with padding 5 all round and a 2-pixel
	 * border on LEFT|TOP gives (7,7,88,38). The width and height can turn negative when padding
	 * and border exceed the size.
	 */
	public Rectangle getChildRect() {
		int x1 = m_Rectangle.x + m_PaddingLeft;
		int y1 = m_Rectangle.y + m_PaddingTop;
		int x2 = (m_Rectangle.x + m_Rectangle.width) - m_PaddingRight;
		int y2 = (m_Rectangle.y + m_Rectangle.height) - m_PaddingBottom;
		if ((m_BorderSides & LEFT) != 0) {
			x1 += m_BorderWidth;
		}
		if ((m_BorderSides & TOP) != 0) {
			y1 += m_BorderWidth;
		}
		if ((m_BorderSides & RIGHT) != 0) {
			x2 -= m_BorderWidth;
		}
		if ((m_BorderSides & BOTTOM) != 0) {
			y2 -= m_BorderWidth;
		}
		final int width = x2 - x1;
		final int height = y2 - y1;
		return new Rectangle(x1, y1, width, height);
	}
	/**
	 * Matches getChildRect, except that padding is removed only when padded or curved clipping is
	 * on. Otherwise the clip still covers the padding and excludes only the border bands.
	 */
	public Rectangle getChildClipRect() {
		int x1 = m_Rectangle.x;
		int y1 = m_Rectangle.y;
		int x2 = m_Rectangle.x + m_Rectangle.width;
		int y2 = m_Rectangle.y + m_Rectangle.height;
		if (m_PaddedClip || m_CurvedClip) {
			x1 += m_PaddingLeft;
			y1 += m_PaddingTop;
			x2 -= m_PaddingRight;
			y2 -= m_PaddingBottom;
		}
		if ((m_BorderSides & LEFT) != 0) {
			x1 += m_BorderWidth;
		}
		if ((m_BorderSides & TOP) != 0) {
			y1 += m_BorderWidth;
		}
		if ((m_BorderSides & RIGHT) != 0) {
			x2 -= m_BorderWidth;
		}
		if ((m_BorderSides & BOTTOM) != 0) {
			y2 -= m_BorderWidth;
		}
		final int width = x2 - x1;
		final int height = y2 - y1;
		return new Rectangle(x1, y1, width, height);		
	}
	/**
	 * Inset and outset split the border into a top-left piece and a bottom-right piece in two
	 * shades of the border colour, swapped between the two styles. Any other style reaching this
	 * method draws nothing.
	 */
	private void drawSpecialBorder(final Graphics2D graphics) {
		if (m_BorderStyle == BorderStyle.INSET || m_BorderStyle == BorderStyle.OUTSET) {
			final boolean inset = m_BorderStyle == BorderStyle.INSET;
			graphics.setColor(inset ? m_BorderColor.darker() : m_BorderColor.brighter());
			GeneralPath topLeft = getTopLeft(m_Rectangle, m_Rectangle, m_BorderWidth, m_BorderSides);
			if (topLeft != null) {
				graphics.fill(topLeft);
			}
			graphics.setColor(inset ? m_BorderColor.brighter() : m_BorderColor.darker());
			GeneralPath bottomRight = getBottomRight(m_Rectangle, m_Rectangle, m_BorderWidth, m_BorderSides);
			if (bottomRight != null) {
				graphics.fill(bottomRight);
			}		
		} else if (m_BorderStyle == BorderStyle.GROOVE || m_BorderStyle == BorderStyle.RIDGE) {
			final boolean groove = m_BorderStyle == BorderStyle.GROOVE;
			// Groove and ridge first stroke every present side at full width in the base colour.
			// Each line sits half the width in from its edge, and butt caps end it at the box
			// edges.
			final int offset = m_BorderWidth / 2;
			final int right = m_Rectangle.x + m_Rectangle.width;
			final int bottom = m_Rectangle.y + m_Rectangle.height;
			graphics.setColor(m_BorderColor);
			graphics.setStroke(new BasicStroke(m_BorderWidth, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER));
			if ((m_BorderSides & TOP) != 0) {
				graphics.drawLine(m_Rectangle.x, m_Rectangle.y + offset, right, m_Rectangle.y + offset);
			}
			if ((m_BorderSides & RIGHT) != 0) {
				graphics.drawLine(right - offset, m_Rectangle.y, right - offset, bottom);
			}
			if ((m_BorderSides & BOTTOM) != 0) {
				graphics.drawLine(right, bottom - offset, m_Rectangle.x, bottom - offset);
			}
			if ((m_BorderSides & LEFT) != 0) {
				graphics.drawLine(m_Rectangle.x + offset, bottom, m_Rectangle.x + offset, m_Rectangle.y);
			}
			// The width is split into thirds. For a width of 9, lineWidth is 3 and the inner
			// rectangle is inset by 6 on every side, so bevels go over bands 0 to 3 and 6 to 9 and
			// the middle band keeps the base colour.
			final int lineWidth = m_BorderWidth / 3;
			final int x1 = m_Rectangle.x + lineWidth * 2;
			final int y1 = m_Rectangle.y + lineWidth * 2;
			final int width = m_Rectangle.width -  4 * lineWidth;
			final int height = m_Rectangle.height - 4 * lineWidth;
			final Rectangle innerRectangle = new Rectangle(x1, y1, width, height);
			// For groove, the lighter shade goes on the inner top-left and outer bottom-right
			// bands and the darker shade on the other two; ridge swaps the shades. Passing
			// m_Rectangle as the outer rectangle makes the ends of sides without a neighbour run
			// to the box edge.
			graphics.setColor(groove ? m_BorderColor.brighter() : m_BorderColor.darker());
			GeneralPath path = getTopLeft(innerRectangle, m_Rectangle, lineWidth, m_BorderSides);
			if (path != null) {
				graphics.fill(path);
			}
			path = getBottomRight(m_Rectangle, m_Rectangle, lineWidth, m_BorderSides);
			if (path != null) {
				graphics.fill(path);
			}
			graphics.setColor(groove ? m_BorderColor.darker() : m_BorderColor.brighter());
			path = getTopLeft(m_Rectangle, m_Rectangle, lineWidth, m_BorderSides);
			if (path != null) {
				graphics.fill(path);
			}
			path = getBottomRight(innerRectangle, m_Rectangle, lineWidth, m_BorderSides);
			if (path != null) {
				graphics.fill(path);
			}
		}		
	}
	/**
	 * Draws two solid bands per side with filled rectangles. For a width of 9, doubleWidth is 3
	 * and offset is 6, so the outer band covers 0 to 3 from the edge and the inner band covers 6
	 * to 9.
	 */
	private void drawDoubleBorder(final Graphics2D graphics) {
		final int doubleWidth = m_BorderWidth / 3;
		final int offset = (m_BorderWidth * 2 / 3);
		graphics.setColor(m_BorderColor);
		// Only sides present in the mask get an inset. Each inner band therefore starts where the
		// adjoining side's inner band begins, and the outer bands alone fill the box corners.
		final Insets insets = new Insets(0, 0, 0, 0);
		if ((m_BorderSides & TOP) != 0) {
			insets.top = offset;
		}
		if ((m_BorderSides & BOTTOM) != 0) {
			insets.bottom = offset;
		}
		if ((m_BorderSides & LEFT) != 0) {
			insets.left = offset;
		}
		if ((m_BorderSides & RIGHT) != 0) {
			insets.right = offset;
		}
		if ((m_BorderSides & TOP) != 0) {
			graphics.fillRect(m_Rectangle.x, m_Rectangle.y, m_Rectangle.width, doubleWidth);
			int width = insets.left + insets.right;
			// The inner band is shortened by one more pixel when the far side has a border. For
			// example, width 100 and offset 6 on both sides give a top inner band from x+6 running
			// 87 pixels.
			if (insets.right > 0) {
				width += 1;
			}
			graphics.fillRect(m_Rectangle.x + insets.left, m_Rectangle.y + offset, m_Rectangle.width - width, doubleWidth);
		}
		if ((m_BorderSides & BOTTOM) != 0) {
			int y = m_Rectangle.y + m_Rectangle.height;
			graphics.fillRect(m_Rectangle.x, y - doubleWidth, m_Rectangle.width, doubleWidth);
			int width = insets.left + insets.right;
			if (insets.right > 0) {
				width += 1;
			}
			// Bottom and right inner bands are placed from the full border width rather than
			// offset, so for a width of 9 the bottom one spans from 9 to 6 above the bottom edge.
			graphics.fillRect(m_Rectangle.x + insets.left, y - m_BorderWidth, m_Rectangle.width - width, doubleWidth);
		}
		if ((m_BorderSides & LEFT) != 0) {
			graphics.fillRect(m_Rectangle.x, m_Rectangle.y, doubleWidth, m_Rectangle.height);
			int width = insets.top + insets.bottom;
			if (insets.bottom > 0) {
				width += 1;
			}
			graphics.fillRect(m_Rectangle.x + offset, m_Rectangle.y + insets.top, doubleWidth, m_Rectangle.height - width);
		}
		if ((m_BorderSides & RIGHT) != 0) {
			int x = m_Rectangle.x + m_Rectangle.width;
			graphics.fillRect(x - doubleWidth, m_Rectangle.y, doubleWidth, m_Rectangle.height);
			int width = insets.top + insets.bottom;
			if (insets.bottom > 0) {
				width += 1;
			}
			graphics.fillRect(x - m_BorderWidth, m_Rectangle.y + insets.top, doubleWidth, m_Rectangle.height - width);
		}
	}
	/**
	 * Each curved radius grows by half the border width so the fill reaches the outer edge of the
	 * stroke, and is capped at half the box size. For example, radius 10, border 4 and box 100x30
	 * give 12 and 12. Without curves, m_Rectangle itself is returned.
	 */
	public Shape getFillPath() {
		if (m_Curve) {
			final int borderRadiusHalf = m_BorderWidth / 2;
			final int halfw = m_Rectangle.width / 2;
			final int halfh = m_Rectangle.height / 2;
			final int rightX = Math.min(m_BorderRadiusX + borderRadiusHalf, halfw);
			final int rightY = Math.min(m_BorderRadiusY + borderRadiusHalf, halfh);
			final int xwidth = m_Rectangle.x + m_Rectangle.width;
			final int yheight = m_Rectangle.y + m_Rectangle.height;
			final GeneralPath path = new GeneralPath();
			// The path starts at the top midpoint and runs clockwise, so each corner is either a
			// curve or a sharp turn.
			path.moveTo(m_Rectangle.x + m_Rectangle.width / 2, m_Rectangle.y);
			if ((m_BorderSides & (TOP | RIGHT)) == (TOP | RIGHT)) {
				path.lineTo(xwidth - rightX, m_Rectangle.y);
				path.quadTo(xwidth, m_Rectangle.y, xwidth, m_Rectangle.y + rightY);
			} else {
				path.lineTo(xwidth, m_Rectangle.y);
			}
			if ((m_BorderSides & (RIGHT | BOTTOM)) == (RIGHT | BOTTOM)) {
				path.lineTo(xwidth, yheight - rightY);
				path.quadTo(xwidth, yheight, xwidth - rightX, yheight);
			} else {
				path.lineTo(xwidth, yheight);
			}
			if ((m_BorderSides & (LEFT | BOTTOM)) == (LEFT | BOTTOM)) {
				path.lineTo(m_Rectangle.x + rightX, yheight);
				path.quadTo(m_Rectangle.x, yheight, m_Rectangle.x, yheight - rightY);
			} else {
				path.lineTo(m_Rectangle.x, yheight);
			}
			if ((m_BorderSides & (LEFT | TOP)) == (LEFT | TOP)) {
				path.lineTo(m_Rectangle.x, m_Rectangle.y + rightY);
				path.quadTo(m_Rectangle.x, m_Rectangle.y, m_Rectangle.x + rightX, m_Rectangle.y);
			} else {
				path.lineTo(m_Rectangle.x, m_Rectangle.y);
			}
			path.closePath();
			return path;
		} else {
			return m_Rectangle;
		}
	}
	/**
	 * Traces the centre line of the border stroke, inset by half the width. For example, a
	 * (0,0,100,40) box with border 6 and radius 30 gives x1=3, x2=97, y1=3 and y2=37. The radius
	 * is capped at half the inset span and then grows by a quarter of the width, so radiusX
	 * becomes 31 and radiusY becomes 18.
	 */
	public GeneralPath getBorderPath() {
		int offset = m_BorderWidth / 2;
		int x1 = m_Rectangle.x + offset;
		int y1 = m_Rectangle.y + offset;
		int x2 = m_Rectangle.x + m_Rectangle.width - offset;
		int y2 = m_Rectangle.y + m_Rectangle.height - offset;
		int radiusX = Math.min(m_BorderRadiusX, (x2 - x1) / 2);
		int radiusY = Math.min(m_BorderRadiusY, (y2 - y1) / 2);
		if (radiusX > 0) {
			radiusX += offset / 2;
		}
		if (radiusY > 0) {
			radiusY += offset / 2;
		}
		// open ends are extended by half the border width so that they meet the missing sides cleanly
		switch (m_BorderSides) {
		// Moving y2 and x2 out by offset puts the open ends on the box's outer edge, e.g. y2 goes
		// from 37 to 40.
		case TOP | LEFT:
			{
				final GeneralPath path = new GeneralPath();
				y2 += offset;
				x2 += offset;
				path.moveTo(x1, y2);
				if (m_Curve) {
					path.lineTo(x1, y1 + radiusY);
					path.quadTo(x1, y1, x1 + radiusX, y1);
					path.lineTo(x2, y1);
				} else {
					path.lineTo(x1, y1);
					path.lineTo(x2, y1);
				}
				return path;				
			}
		case TOP | RIGHT:
			{
				final GeneralPath path = new GeneralPath();
				y2 += offset;
				x1 -= offset;
				path.moveTo(x1, y1);
				if (m_Curve) {
					path.lineTo(x2 - radiusX, y1);
					path.quadTo(x2, y1, x2, y1 + radiusY);
					path.lineTo(x2, y2);
				} else {
					path.lineTo(x2, y1);
					path.lineTo(x2, y2);
				}
				return path;			
			}
		case TOP | RIGHT | LEFT:
			{
				final GeneralPath path = new GeneralPath();
				y2 += offset;
				path.moveTo(x1, y2);
				if (m_Curve) {
					path.lineTo(x1, y1 + radiusY);
					path.quadTo(x1, y1, x1 + radiusX, y1);
					path.lineTo(x2 - radiusX, y1);
					path.quadTo(x2, y1, x2, y1 + radiusY);
					path.lineTo(x2, y2);
				} else {
					path.lineTo(x1, y1);
					path.lineTo(x2, y1);
					path.lineTo(x2, y2);
				}
				return path;
			}
		case RIGHT | BOTTOM:
			{
				final GeneralPath path = new GeneralPath();
				y1 -= offset;
				x1 -= offset;
				path.moveTo(x2, y1);
				if (m_Curve) {
					path.lineTo(x2, y2 - radiusY);
					path.quadTo(x2, y2, x2 - radiusX, y2);
					path.lineTo(x1, y2);
				} else {
					path.lineTo(x2, y2);
					path.lineTo(x1, y2);
				}
				return path;			
			}
		case BOTTOM | LEFT:
			{
				final GeneralPath path = new GeneralPath();
				y1 -= offset;
				x2 += offset;
				path.moveTo(x2, y2);
				if (m_Curve) {
					path.lineTo(x1 + radiusX, y2);
					path.quadTo(x1, y2, x1, y2 - radiusY);
					path.lineTo(x1, y1);
				} else {
					path.lineTo(x1, y2);
					path.lineTo(x1, y1);
				}
				return path;			
			}
		case BOTTOM | LEFT | TOP:
			{
				final GeneralPath path = new GeneralPath();
				x2 += offset;
				path.moveTo(x2, y2);
				if (m_Curve) {
					path.lineTo(x1 + radiusX, y2);
					path.quadTo(x1, y2, x1, y2 - radiusY);
					path.lineTo(x1, y1 + radiusY);
					path.quadTo(x1, y1, x1 + radiusX, y1);
					path.lineTo(x2, y1);
				} else {
					path.lineTo(x1, y2);
					path.lineTo(x1, y1);
					path.lineTo(x2, y1);
				}
				return path;			
			}
		case BOTTOM | LEFT | RIGHT:
			{
				final GeneralPath path = new GeneralPath();
				y1 -= offset;
				path.moveTo(x2, y1);
				if (m_Curve) {
					path.lineTo(x2, y2 - radiusY);
					path.quadTo(x2, y2, x2 - radiusX, y2);
					path.lineTo(x1 + radiusX, y2);
					path.quadTo(x1, y2, x1, y2 - radiusY);
					path.lineTo(x1, y1);
				} else {
					path.lineTo(x2, y2);
					path.lineTo(x1, y2);
					path.lineTo(x1, y1);
				}
				return path;
			}
		case TOP | RIGHT | BOTTOM:
			{
				final GeneralPath path = new GeneralPath();
				x1 -= offset;
				path.moveTo(x1, y1);
				if (m_Curve) {
					path.lineTo(x2 - radiusX, y1);
					path.quadTo(x2, y1, x2, y1 + radiusY);
					path.lineTo(x2, y2 - radiusY);
					path.quadTo(x2, y2, x2 - radiusX, y2);
					path.lineTo(x1, y2);
				} else {
					path.lineTo(x2, y1);
					path.lineTo(x2, y2);
					path.lineTo(x1, y2);
				}
				return path;
			}
		// The rounded path starts just past the top-left curve, so closePath joins it on a
		// straight stretch of the top edge.
		case LEFT | BOTTOM | RIGHT | TOP:
			{
				final GeneralPath path = new GeneralPath();
				if (m_Curve) {
					path.moveTo(x1 + radiusX, y1);
					path.lineTo(x2 - radiusX, y1);
					path.quadTo(x2, y1, x2, y1 + radiusY);
					path.lineTo(x2, y2 - radiusY);
					path.quadTo(x2, y2, x2 - radiusX, y2);
					path.lineTo(x1 + radiusX, y2);
					path.quadTo(x1, y2, x1, y2 - radiusY);
					path.lineTo(x1, y1 + radiusY);
					path.quadTo(x1, y1, x1 + radiusX, y1);
					path.closePath();
				} else {
					path.moveTo(x1, y1);
					path.lineTo(x2, y1);
					path.lineTo(x2, y2);
					path.lineTo(x1, y2);
					path.closePath();
				}
				return path;			
			}
		// Single sides, opposite pairs and any bits beyond ALL land here, with each side drawn as
		// its own straight segment stretched by offset at both ends and no corners.
		default:
			{
				final GeneralPath path = new GeneralPath();
				if ((m_BorderSides & LEFT) != 0) {
					path.moveTo(x1, y2 + offset);
					path.lineTo(x1, y1 - offset);
				}
				if ((m_BorderSides & RIGHT) != 0) {
					path.moveTo(x2, y2 + offset);
					path.lineTo(x2, y1 - offset);
				}
				if ((m_BorderSides & TOP) != 0) {
					path.moveTo(x1 - offset, y1);
					path.lineTo(x2 + offset, y1);
				}
				if ((m_BorderSides & BOTTOM) != 0) {
					path.moveTo(x1 - offset, y2);
					path.lineTo(x2 + offset, y2);
				}
				return path;
			}
		}
	}
	/**
	 * Returns null when neither TOP nor LEFT is set. With ALL, one hexagon forms an L whose far
	 * ends are cut diagonally. For example, inner (0,0,100,50) and lineWidth 3 give
	 * (0,0),(100,0),(97,3),(3,3),(3,47),(0,50), which meets getBottomRight along those diagonals.
	 */
	private GeneralPath getTopLeft(final Rectangle innerRectangle, final Rectangle outerRectangle, final int lineWidth, final int borderSides) {
		if ((borderSides & (LEFT | TOP)) == 0) {
			return null;
		}
		final GeneralPath path = new GeneralPath();
		if (borderSides == ALL) {
			path.moveTo(innerRectangle.x, innerRectangle.y);
			path.lineTo(innerRectangle.x + innerRectangle.width, innerRectangle.y);
			path.lineTo(innerRectangle.x + innerRectangle.width - lineWidth, innerRectangle.y + lineWidth);
			path.lineTo(innerRectangle.x + lineWidth, innerRectangle.y + lineWidth);
			path.lineTo(innerRectangle.x + lineWidth, innerRectangle.y + innerRectangle.height - lineWidth);
			path.lineTo(innerRectangle.x, innerRectangle.y + innerRectangle.height);
			path.closePath();
		} else {
			// A top band end is cut diagonally when the neighbouring side is present; otherwise it
			// runs square to the outer rectangle's edge.
			if ((borderSides & TOP) != 0) {
				path.moveTo(innerRectangle.x, innerRectangle.y);
				if ((borderSides & RIGHT) == 0) {
					path.lineTo(outerRectangle.x + outerRectangle.width, innerRectangle.y);
					path.lineTo(outerRectangle.x + outerRectangle.width, innerRectangle.y + lineWidth);
				} else {
					path.lineTo(innerRectangle.x + innerRectangle.width, innerRectangle.y);
					path.lineTo(innerRectangle.x + innerRectangle.width - lineWidth, innerRectangle.y + lineWidth);
				}
				if ((borderSides & LEFT) == 0) {
					path.lineTo(outerRectangle.x, innerRectangle.y + lineWidth);
					path.lineTo(outerRectangle.x, innerRectangle.y);
				} else {
					path.lineTo(innerRectangle.x + lineWidth, innerRectangle.y + lineWidth);
				}
				path.closePath();
			}
			// The left band's top end takes a diagonal that matches the top band's cut when TOP is
			// present. Its bottom end is cut diagonally only when BOTTOM is present.
			if ((borderSides & LEFT) != 0) {
				path.moveTo(innerRectangle.x, innerRectangle.y);
				if ((borderSides & TOP) == 0) {
					path.lineTo(innerRectangle.x, outerRectangle.y);
					path.lineTo(innerRectangle.x + lineWidth, outerRectangle.y);
				} else {
					path.lineTo(innerRectangle.x + lineWidth, innerRectangle.y + lineWidth);
				}
				if ((borderSides & BOTTOM) == 0) {
					path.lineTo(innerRectangle.x + lineWidth, outerRectangle.y + outerRectangle.height);
					path.lineTo(innerRectangle.x, outerRectangle.y + outerRectangle.height);
				} else {
					path.lineTo(innerRectangle.x + lineWidth, innerRectangle.y + innerRectangle.height - lineWidth);
					path.lineTo(innerRectangle.x, innerRectangle.y + innerRectangle.height);
				}
				path.closePath();
			}
		}
		return path;
	}
	/**
	 * Mirrors getTopLeft for the bottom and right bands, again returning null when neither is set.
	 * With ALL, inner (0,0,100,50) and lineWidth 3 give
	 * (100,50),(0,50),(3,47),(97,47),(97,3),(100,0).
	 */
	private GeneralPath getBottomRight(final Rectangle innerRectangle, final Rectangle outerRectangle, final int lineWidth, final int borderSides) {
		if ((borderSides & (RIGHT | BOTTOM)) == 0) {
			return null;
		}
		final int right = innerRectangle.x + innerRectangle.width;
		final int bottom = innerRectangle.y + innerRectangle.height;
		final GeneralPath path = new GeneralPath();
		if (borderSides == ALL) {
			path.moveTo(right, bottom);
			path.lineTo(innerRectangle.x, bottom);
			path.lineTo(innerRectangle.x + lineWidth, bottom - lineWidth);
			path.lineTo(right - lineWidth, bottom - lineWidth);
			path.lineTo(right - lineWidth, innerRectangle.y + lineWidth);
			path.lineTo(right, innerRectangle.y);
			path.closePath();
		} else {
			if ((borderSides & BOTTOM) != 0) {
				path.moveTo(right, bottom);
				if ((borderSides & LEFT) == 0) {
					path.lineTo(outerRectangle.x, bottom);
					path.lineTo(outerRectangle.x, bottom - lineWidth);
				} else {
					path.lineTo(innerRectangle.x, bottom);
					path.lineTo(innerRectangle.x + lineWidth, bottom - lineWidth);
				}
				if ((borderSides & RIGHT) == 0) {
					path.lineTo(outerRectangle.x + outerRectangle.width, bottom - lineWidth);
					path.lineTo(outerRectangle.x + outerRectangle.width, bottom);
				} else {
					path.lineTo(right - lineWidth, bottom - lineWidth);
				}
				path.closePath();
			}
			// The right band's bottom end takes a diagonal that matches the bottom band's cut when
			// BOTTOM is present. Its top end is cut diagonally only when TOP is present and
			// otherwise runs to the outer top edge.
			if ((borderSides & RIGHT) != 0) {
				path.moveTo(right, bottom);
				if ((borderSides & BOTTOM) == 0) {
					path.lineTo(right, outerRectangle.y + outerRectangle.height);
					path.lineTo(right - lineWidth, outerRectangle.y + outerRectangle.height);
				} else {
					path.lineTo(right - lineWidth, bottom - lineWidth);
				}
				if ((borderSides & TOP) == 0) {
					path.lineTo(right - lineWidth, outerRectangle.y);
					path.lineTo(right, outerRectangle.y);
				} else {
					path.lineTo(right - lineWidth, innerRectangle.y + lineWidth);
					path.lineTo(right, innerRectangle.y);
				}
				path.closePath();
			}
		}
		return path;
	}
}
