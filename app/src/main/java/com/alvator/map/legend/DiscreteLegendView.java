/*
 * Sizes and paints a legend with one color swatch and text label per entry in the fill data's
 * value-to-color map. getViewSize rebuilds the items, sorts them by the legend's sort setting,
 * formats and measures their labels, and lays them out in wrapped rows or columns, keeping the
 * resulting size in m_LabelDimensions. paint centers a box of that size in the view rectangle and
 * draws each item at its stored position, so setLegend and setFillData must come first, then
 * getViewSize, then paint.
 */
package com.alvator.map.legend;

import com.alvator.arch.StringUtil;
import com.alvator.map.FillData;
import com.alvator.map.model.Font;
import com.alvator.map.model.Legend;
import com.alvator.map.view.AbstractView;
import com.alvator.ui.Icons;
import com.alvator.ui.StandardColor;
import com.alvator.util.format.FormatUtil;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.text.Format;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.Icon;

public class DiscreteLegendView extends AbstractView implements ILegendView {

    @Override
    public void setLegend(Legend legend) {
        m_Legend = legend;
    }

    @Override
    public void setFillData(FillData fillData) {
        m_FillData = fillData;
    }

    @Override
    protected String getLocation() {
        return m_Legend.getLocation();
    }

    @Override
    public Dimension getViewSize(Rectangle bounds) {
        // Clearing first means a null fill data leaves no items, so paint draws nothing.
        m_Items.clear();
        
        if (m_FillData == null)
            return new Dimension(0, 0);
        
        Set<Object> keySet = new TreeSet<Object>();
        keySet.addAll(m_FillData.getValueSet());
        for (Map.Entry<?, ?> entry : m_FillData.getValueColorMap().entrySet()) {
            Color c = (Color) entry.getValue();
            // Entries with a null color get no legend item.
            if (c != null)
                m_Items.add(new DiscreteLegendItem(entry.getKey(), c));
        }

        String sort = m_Legend.getSort();
        // Ascending uses DiscreteLegendItem.compareTo, with null data first; Descending reverses
        // it; any other sort value keeps the map's iteration order.
        if ("Ascending".equals(sort)) {
            Collections.sort(m_Items);
        } 
        else if ("Descending".equals(sort)) {
            Collections.sort(m_Items, new DescendingSort());
        }
        
        // Labels must exist before sizeLabels measures them, and both must run before layout reads
        // labelSize.
        buildLabels();
        sizeLabels();
        
        if (getDirection() == HORIZONTAL) {
            m_LabelDimensions = layoutHorizontal(bounds);
        } 
        else {
            m_LabelDimensions = layoutVertical(bounds);
        }
        return m_LabelDimensions;
    }

    private Dimension layoutVertical(Rectangle bounds) {
        int maxWid = 0;
        int maxLen = 0;
        int left = 0;
        int top = 0;
        int x;
        int y;
        int wid;
        int len;
        int colWid = 0;
        for (DiscreteLegendItem item : m_Items) {
            wid = ICON_SIZE + ICON_LABEL_GAP + item.labelSize.width;
            len = item.labelSize.height;
            // Requiring top > 0 keeps at least one item in each column, even one taller than the
            // length limit.
            if (top > 0 && top + len > getLength(bounds)) {
                // Need to wrap.
                top = 0;
                // colWid is not reset on a wrap, so each new column starts after the widest item
                // placed so far; a 52-wide item (8 + 4 + 40) puts the next column at 58.
                left = left + colWid + ITEM_GAP;
            }
            x = left;
            y = top;
            item.labelPosition = new Point(x, y);
            top += len;
            colWid = Math.max(colWid, wid);
            maxWid = Math.max(maxWid, left + colWid);
            maxLen = Math.max(maxLen, top);
        }
        // Positions are relative to the inner area, and the returned size adds a 4-pixel border on
        // every side.
        return new Dimension(BORDER_GAP + maxWid + BORDER_GAP, BORDER_GAP + maxLen + BORDER_GAP);
    }

    private Dimension layoutHorizontal(Rectangle bounds) {
        int maxWid = 0;
        int maxLen = 0;
        int left = 0;
        int top = 0;
        int x;
        int y;
        int wid;
        int linesRequired = 1;
        int lineHeight = 0;
        for (DiscreteLegendItem item : m_Items) {
            wid = ICON_SIZE + ICON_LABEL_GAP + item.labelSize.width;
            // Example: with a limit of 100 and 52-wide items, the first sits at 0, the next would
            // start at 58 and end at 110, so it wraps to a new row.
            if (left > 0 && left + wid > getLength(bounds)) {
                // Need to wrap.
                left = 0;
                linesRequired += 1;
                top += lineHeight; 
                lineHeight = 0;
            }
            x = left;
            y = top;
            item.labelPosition = new Point(x, y);
            left += wid;
            maxWid = Math.max(maxWid, left);
            lineHeight = Math.max(lineHeight, item.labelSize.height);
            left += ITEM_GAP;
        }
        // sizeLabels gives every label the same font height, so rows times the last row's height
        // equals the total height.
        maxLen = linesRequired*lineHeight;
        
        return new Dimension(BORDER_GAP + maxWid + BORDER_GAP, BORDER_GAP + maxLen + BORDER_GAP);
    }

    private int getDirection() {
        String loc = m_Legend.getLocation();
        if ("North".equals(loc) || "South".equals(loc)) {
            return HORIZONTAL;
        }
        else if ("East".equals(loc) || "West".equals(loc)) {
            return VERTICAL;
        }
        // Any location other than the four compass names falls to the vertical layout, because
        // callers test only HORIZONTAL.
        return 0;
    }

    @Override
    public void paint(Graphics2D g) {
        if ((m_Rect != null) && (m_Items.size() > 0)) {
            g.setStroke(new BasicStroke(0));
            // The box is centered in the view; a view 200 wide with a legend 120 wide gives dx 40.
            int dx = (m_Rect.width - m_LabelDimensions.width)/2;
            int dy = (m_Rect.height - m_LabelDimensions.height)/2;
            Rectangle rect = new Rectangle(m_Rect.x + dx, m_Rect.y + dy, m_LabelDimensions.width, m_LabelDimensions.height);
            
            String fillColor = m_Legend.getBackgroundColor();
            String strokeColor = m_Legend.getBorderColor();
            if (StringUtil.notEmpty(fillColor)) {
                Color c = StandardColor.lookup(fillColor, Color.WHITE);
                g.setColor(c);
                g.fill(rect);
            }
            if (StringUtil.notEmpty(strokeColor)) {
                Color c = StandardColor.lookup(strokeColor, Color.BLACK);
                g.setColor(c);
                g.draw(rect);
            }
            // Items are drawn relative to the box plus its border, and the reverse translates
            // afterwards restore the caller's origin.
            g.translate(rect.x, rect.y);
            
            g.translate(BORDER_GAP, BORDER_GAP);
            for (DiscreteLegendItem item : m_Items) {
                drawItem(g, item);
            }
            g.translate(-BORDER_GAP, -BORDER_GAP);
            g.translate(-rect.x, -rect.y);
        }
    }

    private void drawItem(Graphics2D g, DiscreteLegendItem item) {
        Icon icon = Icons.getColourIcon(item.value);
        int x = item.labelPosition.x;
        // labelPosition is the top of the text line, so adding the ascent gives the baseline; the
        // swatch is drawn with its bottom on that baseline.
        int y = item.labelPosition.y + m_FontAscent;
        icon.paintIcon(null, g, x, y - ICON_SIZE);
        
        Font font = m_Legend.getFont();
        g.setFont(font.getAWTFont());
        g.setColor(StandardColor.lookup(font.getColor(), Color.BLACK));
        g.drawString(item.label, x + ICON_SIZE + ICON_LABEL_GAP, y);
    }


    private void buildLabels() {
        java.text.Format formatter = null;
        com.alvator.map.model.Format modelFormat = m_Legend.getFormat();
        
        // The built formatter is stored on the model format, so later calls reuse it.
        if (modelFormat != null && FormatUtil.notNone(modelFormat)) {
            formatter = modelFormat.getFormatter();
            if (formatter == null) {
                formatter = FormatUtil.buildFormatter(modelFormat, Locale.getDefault());
                modelFormat.setFormatter(formatter);
            }
        }
        if (formatter != null) {
            for (DiscreteLegendItem item : m_Items) {
                try {
                    item.label = formatter.format(item.data);
                }
                catch (Throwable th) {
                    // If formatting fails for one value, only that item falls back to its plain
                    // string form; null data shows as "null".
                    item.label = String.valueOf(item.data);
                }
            }
        }
        else {
            for (DiscreteLegendItem item : m_Items) {
                item.label = String.valueOf(item.data);
            }
        }
    }
    
    private void sizeLabels() {
        // The scratch image only supplies a Graphics2D for font metrics and is released right
        // after; m_FontAscent is set here for drawItem.
        BufferedImage img = new BufferedImage(10,10, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        FontMetrics fm = g.getFontMetrics(m_Legend.getFont().getAWTFont());
        m_FontAscent = fm.getAscent();
        int height = fm.getHeight();
        for (DiscreteLegendItem item : m_Items) {
            int width = fm.stringWidth(item.label);
            item.labelSize = new Dimension(width, height);
        }
        g.dispose();
        img.flush();
    }

    
    private Legend m_Legend;
    private int m_FontAscent;
    private FillData m_FillData;
    private final List<DiscreteLegendItem> m_Items = new ArrayList<DiscreteLegendItem>();
    /**
     * Set by getViewSize and read by paint to size and center the box, so paint relies on an
     * earlier sizing call.
     */
    private Dimension m_LabelDimensions;
    
    private static final int BORDER_GAP = 4;
    private static final int ICON_SIZE = 8;
    private static final int ICON_LABEL_GAP = 4;
    private static final int ITEM_GAP = 6;

}
