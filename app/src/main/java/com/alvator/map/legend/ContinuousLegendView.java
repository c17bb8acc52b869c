/*
 * Sizes and paints a legend for a continuous value range: a color bar filled by the coloring
 * algorithm, with tick marks and labels at the relative positions the range computes. Call
 * setLegend and setFillData first. getViewSize then rebuilds the items, measures their labels and
 * stores tick and label points in them, and paint draws those stored points, so it must follow
 * getViewSize. Legend locations North and South give a horizontal bar, and every other location
 * falls to the vertical layout. The sort setting reverses the bar and the item positions together.
 */
package com.alvator.map.legend;

import com.alvator.arch.StringUtil;
import com.alvator.map.FillData;
import com.alvator.map.coloring.IColoringAlgorithm;
import com.alvator.map.model.Font;
import com.alvator.map.model.Format;
import com.alvator.map.model.Legend;
import com.alvator.map.util.Range;
import com.alvator.map.view.AbstractView;
import com.alvator.ui.StandardColor;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

public class ContinuousLegendView extends AbstractView implements ILegendView {

	public ContinuousLegendView(IColoringAlgorithm algorithm) {
		// Only algorithms that can fill a continuous range are accepted, because paintBar relies
		// on fillContinuousRange.
		if (! algorithm.supportsContinuousRange())
			throw new IllegalArgumentException("Incompatible algorithm");

		m_Algorithm = algorithm;
	}

	@Override
	public void setLegend(Legend legend) {
		m_Legend = legend;
	}

	@Override
    public void setFillData(FillData fillData) {
	    m_FillData = fillData;
    }

	@Override
	public String getLocation() {
		return m_Legend.getLocation();
	}

	@Override
	public Dimension getViewSize(Rectangle bounds) {
		Range range = m_FillData.getValueRange();
		if (range != null) {
			Format format = m_Legend.getFormat();
			if (format==null)
			    format = new Format();
			
			// Each position carries a label and a location in the 0 to 1 range, which the layouts
			// scale by the bar length.
			List<Range.Position> positions = range.calculateContinuousPositions(format);
			m_Items.clear();
			for (Range.Position pos : positions) {
				ContinuousLegendItem item = new ContinuousLegendItem(pos.label, (float) pos.location);
				m_Items.add(item);
			}

			// This sets m_FontAscent and each labelSize, which both layouts read, so it must run
			// before them.
			sizeLabels();
			
			if (getDirection() == HORIZONTAL) {
				return layoutHorizontal(bounds);
			}
			else {
				return layoutVertical(bounds);
			}
		}
		return new Dimension(0, 0);
	}

	private boolean isAscending() {
        // Any sort value other than "Descending", null included, counts as ascending.
        return !"Descending".equals(m_Legend.getSort());
    }
	
	private Dimension layoutVertical(Rectangle bounds) {
		int maxX = 0;
		int barLen= getVerticalBarLength(bounds.height);
		boolean ascending = isAscending();
		
		// Example: height 200 and ascent 12 give barLen 200-4-4-12 = 180 and top 10; pos 0.25
		// ascending gives y 55, the tick at (14,55) and the label baseline at (18,61).
		int top = BORDER_GAP + m_FontAscent / 2;
		int y;
		int x;
		for (ContinuousLegendItem item : m_Items) {
			// Descending mirrors the position, so pos 0.25 lands three quarters down the bar.
			y = top + (int)((ascending ? item.pos : 1.0f-item.pos)*barLen);
			x = item.labelSize.width;

			item.tickPosition = new Point(BORDER_GAP + BAR_WIDTH, y);
			item.labelPosition = new Point(BORDER_GAP + BAR_WIDTH + BAR_GAP, y + m_FontAscent / 2);
			
			maxX = Math.max(maxX, x);
		}
		
		// The width is the bar plus the widest label plus the gaps, here 22 + maxX; the height is
		// the full height offered.
		return new Dimension(BORDER_GAP + BAR_WIDTH + BAR_GAP + maxX + BORDER_GAP, bounds.height);
	}

	private Dimension layoutHorizontal(Rectangle bounds) {
		int barLen = getHorizontalBarLength(bounds.width);
		int x;
		int y;
		boolean ascending = isAscending();
		for (ContinuousLegendItem item : m_Items) {
			// Example: width 300 gives barLen 292, and pos 0.5 gives x 146 and the tick at
			// (150,14).
			x = (int)((ascending ? item.pos : 1.0f-item.pos)*barLen);
			y = BORDER_GAP + BAR_WIDTH;
			
			item.tickPosition = new Point(x + BORDER_GAP, y);

			int tx = (int) (x - ((float) item.labelSize.width) / 2);
			int ty = BORDER_GAP + BAR_WIDTH + BAR_GAP + m_FontAscent;
			// The label is centered on its tick but clamped to the bar, so a 40-wide label at x
			// 146 starts at 126, and one at x 0 starts at 0, not -20.
			if (tx < 0)
				tx = 0;
			if (tx > barLen - item.labelSize.width)
				tx = barLen - item.labelSize.width;
			
			item.labelPosition = new Point(tx + BORDER_GAP, ty);
		}

		// The height is one text ascent plus the borders, the bar and the gap, which is 22 +
		// ascent.
		return new Dimension(bounds.width, m_FontAscent + BORDER_GAP + BAR_WIDTH + BAR_GAP + BORDER_GAP);
	}

	private int getDirection() {
		String loc = m_Legend.getLocation();
		if ("North".equals(loc) || "South".equals(loc)) {
			return HORIZONTAL;
		}
		else if ("East".equals(loc) || "West".equals(loc)) {
			return VERTICAL;
		}
		// Only HORIZONTAL is tested by callers, so this 0 follows the vertical path.
		return 0;
	}

	private int getHorizontalBarLength(int width) {
		// left and right borders
		return width - BORDER_GAP - BORDER_GAP;
	}

	private int getVerticalBarLength(int height) {
		// top and bottom borders plus label height
		 return height - BORDER_GAP - BORDER_GAP - m_FontAscent;
	}

    @Override
    public void paint(Graphics2D g) {
        // A zero-width stroke draws the thinnest line the device supports for the background
        // border, bar outline and ticks.
        g.setStroke(new BasicStroke(0));
        
        String fillColor = m_Legend.getBackgroundColor();
        String strokeColor = m_Legend.getBorderColor();
        if (StringUtil.notEmpty(fillColor)) {
            Color c = StandardColor.lookup(fillColor, Color.WHITE);
            g.setColor(c);
            g.fill(m_Rect);
        }
        if (StringUtil.notEmpty(strokeColor)) {
            Color c = StandardColor.lookup(strokeColor, Color.BLACK);
            g.setColor(c);
            g.draw(m_Rect);
        }
        // Bar and label coordinates are relative to the view rectangle; the matching translate at
        // the end restores the caller's origin.
        g.translate(m_Rect.x, m_Rect.y);
        paintBar(g);

		// Draw the label text
        Font font = m_Legend.getFont();
        g.setFont(font.getAWTFont());
        g.setColor(StandardColor.lookup(font.getColor(), Color.BLACK));
        for (ContinuousLegendItem item : m_Items) {
			g.drawString(item.label, item.labelPosition.x,  item.labelPosition.y);
		}
		g.translate(-m_Rect.x, -m_Rect.y);
    }

	private void paintBar(Graphics2D g) {
		g.setColor(Color.black);
		if (getDirection() ==  HORIZONTAL) {
			// Draw the color bar's rectangle
			int barLen = getHorizontalBarLength(m_Rect.width);
			g.drawRect(BORDER_GAP, BORDER_GAP, barLen, BAR_WIDTH);
			
			// Draw the color bar itself
			Rectangle barRect = new Rectangle(BORDER_GAP + 1, BORDER_GAP + 1, barLen - 1, BAR_WIDTH - 1);
			m_Algorithm.fillContinuousRange(g, barRect, false, isAscending());
	
			// Draw little vertical lines indicating the color codes
			g.setColor(Color.black);
			for (ContinuousLegendItem item : m_Items) {
				Point p = item.tickPosition;
				// Ticks hang 2 pixels down from the bar's bottom edge at y 14.
				g.drawLine(p.x, p.y, p.x, p.y + 2);
			}
		}
		else {
			int barLen= getVerticalBarLength(m_Rect.height);

			int top = BORDER_GAP + m_FontAscent / 2;

			// Draw a rectangle around the color bar
			g.drawRect(BORDER_GAP, top, BAR_WIDTH, barLen);
			
			// Paint in the color codes
			Rectangle barRect = new Rectangle(BORDER_GAP + 1, top + 1, BAR_WIDTH - 1, barLen - 1);
			m_Algorithm.fillContinuousRange(g, barRect, true, isAscending());

			// Draw little horizontal lines indicating the color codes
			g.setColor(Color.black);
			for (ContinuousLegendItem item: m_Items) {
				Point p = item.tickPosition;
				// Ticks stick 2 pixels right of the bar's right edge at x 14.
				g.drawLine(p.x, p.y, p.x + 2, p.y);
			}
		}
	}

    private void sizeLabels() {
        // A small scratch image supplies a Graphics2D for font metrics without any on-screen
        // component; it is disposed and flushed afterwards.
        BufferedImage img = new BufferedImage(10,10, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        FontMetrics fm = g.getFontMetrics(m_Legend.getFont().getAWTFont());
        m_FontAscent = fm.getAscent();
        int height = fm.getHeight();
        for (ContinuousLegendItem item : m_Items) {
            int width = fm.stringWidth(item.label);
            item.labelSize = new Dimension(width, height);
        }
        g.dispose();
        img.flush();
    }

	
	private Legend m_Legend;
    private FillData m_FillData;
	private final IColoringAlgorithm m_Algorithm;
	/**
	 * Rebuilt by every getViewSize call with a non-null range and read by both layouts and paint.
	 */
	private final List<ContinuousLegendItem> m_Items = new ArrayList<ContinuousLegendItem>();
    private int m_FontAscent;
	
	private static final int BORDER_GAP = 4;
	private static final int BAR_GAP = 4;
	private static final int BAR_WIDTH = 10;
}
