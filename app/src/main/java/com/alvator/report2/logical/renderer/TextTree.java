/*
 * Turns a cube header's tree of levels, totals and measures into a tree of positioned text cells
 * for a report. The constructor builds the TextEx tree from the TreeNode hierarchy, records the
 * significant nodes and the leaves in two lists, and applies colours, padding, borders and fonts.
 * Callers then run layoutHorizontal or layoutVertical, which place nodes recursively, stretch
 * parents over their children and fit each Text inside its cell's margins. adjustColumns and
 * mergeBorders come after a layout, because they rely on the leaf order, positions and orientation
 * it sets.
 */
package com.alvator.report2.logical.renderer;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.arch.StringUtil;
import com.alvator.data2.ArgumentMap;
import com.alvator.data2.olap.Measure;
import com.alvator.data2.olap.RootTreeNode;
import com.alvator.data2.olap.TreeNode;
import com.alvator.ensemble.cube.ITableStyle;
import com.alvator.ensemble.cube.TableStyle;
import com.alvator.graphics.font.IFontMeasurer;
import com.alvator.report2.logical.model.Rectangle;
import com.alvator.report2.logical.model.Text;
import com.alvator.report2.raw.model.CubeColumn;
import com.alvator.report2.raw.model.CubeHeader;
import com.alvator.ui.StandardColor;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Builds a tree of TextEx cells for a cube header (levels, totals and measures)
 * and lays it out either horizontally or vertically.
 */
public class TextTree
{
    /**
     * A rectangle cell that owns at most one Text and any number of child cells, so a header
     * hierarchy is one TextEx per node, linked both ways through m_Parent and m_Children.
     */
    public static class TextEx extends Rectangle
    {
        private Text m_Text;
        private TextEx m_Parent;

        /** Blank Text */
        public TextEx()
        {
            super();
        }

        /**
         * A null text gives a cell with no logical element, the same as the blank constructor.
         */
        public TextEx(Text text)
        {
            m_Text = text;
            
            if (m_Text != null)
            {
                addLogicalElement(m_Text);
            }
        }

        /**
         * Places the Text inside the cell's margins. Only left, width and top are set, so the Text
         * keeps the height it was measured with. Example: a cell at left 10, width 80, margins 4
         * and 6 gives a Text at left 14, width 70.
         */
        public void constrainText()
        {
            if (m_Text != null)
            {
                int leftMargin = getLeftMargin();
                int rightMargin = getRightMargin();
                int topMargin = getTopMargin();

                m_Text.setLeft(getLeft() + leftMargin);
                m_Text.setWidth(getWidth() - leftMargin - rightMargin);
                m_Text.setTop(getTop() + topMargin);
            }
        }

        /**
         * Hide the text from rendering.
         */
        public void hide()
        {
            // Dropping the Text and zeroing the size makes the cell take no room in
            // layoutHorizontal, which keeps a zero height and sizes a zero width from the
            // children.
            m_Text = null;
            m_Width = 0;
            m_Height = 0;
        }

        /**
         * Hide the headers, i.e. every node that has children.
         */
        public void hideHeaders()
        {
            // Leaves stay visible, so only the bottom row of cells is drawn.
            if (!m_Children.isEmpty())
            {
                hide();

                for (TextEx child : m_Children)
                {
                    child.hideHeaders();
                }
            }
        }

        public void setSignificant(boolean significant)
        {
            m_Significant = significant;
        }

        public boolean isSignificant()
        {
            // A cell counts if it shows non-empty text or was flagged, as totals cells and text
            // cells from createText are; buildAll relies on this to leave blank filler cells out.
            return (((m_Text != null) && StringUtil.notEmpty(m_Text.getText())) || m_Significant);
        }

        /**
         * Only logs problems and changes nothing; it runs each time getTextIterator is called.
         */
        public void verify()
        {
            if (m_Text != null)
            {
                if (StringUtil.isEmpty(m_Text.getFontName()))
                {
                    m_Log.error("Empty text fontname for text " + m_Text.getText());
                }

                if (m_Text.getHeight() == 0)
                {
                    m_Log.error("text height is 0 for text " + m_Text.getText());
                }
            }
        }

        public void addChild(TextEx child)
        {
            m_Children.add(child);

            // The back link is needed by getDepth, getPreviousText and setColumnWidth, which walk
            // upward.
            child.m_Parent = this;
        }

        public TextEx getParent()
        {
            return m_Parent;
        }

        /**
         * The root counts as depth 1, so a root with leaf children reports 2.
         */
        public int getDepth()
        {
            if (m_Parent != null)
            {
                return (m_Parent.getDepth() + 1);
            }
            else
            {
                return 1;
            }
        }

        /**
         * buildAll does not add non-significant items.
         */
        public void buildAll(List<TextEx> heightList)
        {
            // Collects in pre-order, so parents come before their children in the list;
            // non-significant cells are skipped but their children are still visited.
            if (isSignificant())
            {
                heightList.add(this);
            }

            for (TextEx textEx : m_Children)
            {
                textEx.buildAll(heightList);
            }
        }

        /**
         * Collects only childless cells, left to right, which makes a leaf's index in the list its
         * column index.
         */
        public void buildLeaves(List<TextEx> heightList)
        {
            if (m_Children.isEmpty())
            {
                heightList.add(this);
            }
            else
            {
                for (TextEx textEx : m_Children)
                {
                    textEx.buildLeaves(heightList);
                }
            }
        }

        /**
         * Lays out top-down and returns the right edge of this cell; children are placed side by
         * side below it, each starting at the previous child's right edge.
         */
        public int layoutHorizontal(int parentX, int parentY, int itemHeight)
        {
            m_Left = parentX;
            m_Top = parentY;

            // A hidden cell keeps height 0, so its children move up to its own top instead of
            // leaving a blank row.
            if (m_Height != 0)
            {
                m_Height = itemHeight;
            }

            if (!m_Children.isEmpty())
            {
                for (TextEx child : m_Children)
                {
                    parentX = child.layoutHorizontal(parentX, parentY + m_Height, itemHeight);
                }

                // If the children reach past this cell's right edge, the cell widens to cover
                // them; otherwise its spare width is shared out among the children.
                if (parentX > (m_Left + m_Width))
                {
                    m_Width = parentX - m_Left;
                }
                else
                {
                    setChildWidth();
                }
            }

            return (m_Left + m_Width);
        }

        /**
         * Lays out a column: children sit to the right of this cell and are stacked downward, and
         * the bottom edge is returned so the next sibling starts below.
         */
        public int layoutVertical(int parentX, int parentY, int itemHeight)
        {
            m_Left = parentX;
            m_Top = parentY;
            m_Height = itemHeight;

            for (TextEx child : m_Children)
            {
                parentY = child.layoutVertical(parentX + m_Width, parentY, itemHeight);
            }

            // A cell grows downward to span all its children; example: item height 20 and three
            // leaf children starting at y 0 ends at 60, so the height becomes 60.
            if (parentY > (m_Top + m_Height))
            {
                m_Height = parentY - m_Top;
            }

            return (m_Top + m_Height);
        }

        public void applyStyles(CubeHeader header, ITableStyle style, int depth)
        {
            // The colour index follows the tree depth from 0 at the root; a cell without text uses
            // the level above, clamped to 0 so the root never asks for index -1.
            if (!hasText())
            {
                // nodes without text take the previous level's colour
                setBackgroundColor(StandardColor.getColorName(style.getTreeColor(Math.max(0, depth - 1))));
            }
            else
            {
                setBackgroundColor(StandardColor.getColorName(style.getTreeColor(depth)));
            }

            // Padding, borders and fonts come straight from the header, so every cell in the tree
            // gets the same settings and only the background varies by depth.
            setPaddingLeft(header.getPaddingLeft());
            setPaddingTop(header.getPaddingTop());
            setPaddingRight(header.getPaddingRight());
            setPaddingBottom(header.getPaddingBottom());

            setBorderLeft(header.isBorderLeft());
            setBorderTop(header.isBorderTop());
            setBorderRight(header.isBorderRight());
            setBorderBottom(header.isBorderBottom());
            setBorderStyle(header.getBorderStyle());
            setBorderWidth(header.getBorderWidth());
            setBorderColor(header.getBorderColor());

            if (m_Text != null)
            {
                m_Text.setFontColor(header.getFontColor());
                m_Text.setFontName(header.getFontName());
                m_Text.setFontBold(header.isFontBold());
                m_Text.setFontItalic(header.isFontItalic());
                m_Text.setFontSize(header.getFontSize());
                m_Text.setFontUnderline(header.isFontUnderline());
                m_Text.setFontStrikethrough(header.isFontStrikethrough());
                m_Text.setTextAlign(header.getTextAlign());
            }

            // Recursion adds one to the depth per level, matching the depth count used by
            // getTableStyle.
            for (TextEx child : m_Children)
            {
                child.applyStyles(header, style, depth + 1);
            }
        }

        /**
         * Works bottom-up so each child's extent is final before this cell is resized. Only the
         * axis along which siblings line up is changed: horizontal layouts reset left and width,
         * vertical ones top and height.
         */
        public void growParents(int orientation)
        {
            if (!m_Children.isEmpty())
            {
                for (TextEx child : m_Children)
                {
                    child.growParents(orientation);
                }

                // Empty children are included here; growParents only calls this when children
                // exist, so the starting MAX_VALUE bounds are always replaced.
                java.awt.Rectangle r = getChildRect(true);

                if (orientation == HORIZONTAL)
                {
                    m_Left = r.x;
                    m_Width = r.width;
                }
                else
                {
                    m_Top = r.y;
                    m_Height = r.height;
                }
            }
        }

        /**
         * @param allowEmpty whether empty children are included
         * @return a rectangle bounding all the children.
         */
        public java.awt.Rectangle getChildRect(boolean allowEmpty)
        {
            // The bounds start at extreme values and shrink or grow to the union of the children's
            // rectangles; if every child is skipped the result keeps the starting values.
            int left = Integer.MAX_VALUE;
            int top = Integer.MAX_VALUE;
            int right = 0;
            int bottom = 0;

            for (TextEx child : m_Children)
            {
                if (!allowEmpty && child.isEmpty())
                {
                    continue;
                }

                int cl = child.getLeft();
                int ct = child.getTop();
                int cr = cl + child.getWidth();
                int cb = ct + child.getHeight();

                if (cl < left)
                {
                    left = cl;
                }

                if (ct < top)
                {
                    top = ct;
                }

                if (cr > right)
                {
                    right = cr;
                }

                if (cb > bottom)
                {
                    bottom = cb;
                }
            }

            return new java.awt.Rectangle(left, top, right - left, bottom - top);
        }

        public java.awt.Rectangle getChildRectNoMeasures()
        {
            int left = Integer.MAX_VALUE;
            int top = Integer.MAX_VALUE;
            int right = 0;
            int bottom = 0;

            for (TextEx child : m_Children)
            {
                // Only children that have both text and children of their own count, which leaves
                // out measure leaves and blank cells.
                if (!child.hasChildren() || !child.hasText())
                {
                    continue;
                }
            
                int cl = child.getLeft();
                int ct = child.getTop();
                int cr = cl + child.getWidth();
                int cb = ct + child.getHeight();
            
                if (cl < left)
                {
                    left = cl;
                }
            
                if (ct < top)
                {
                    top = ct;
                }
            
                if (cr > right)
                {
                    right = cr;
                }
            
                if (cb > bottom)
                {
                    bottom = cb;
                }
            }
            
            java.awt.Rectangle r = new java.awt.Rectangle(left, top, right - left, bottom - top);
            
            return (r);
        }

        /**
         * Removes the left border of each child that directly touches the
         * previous text, so that adjacent borders are not drawn twice.
         */
        public void mergeLeftRightBorders()
        {
            int childCount = m_Children.size();

            if (childCount > 0)
            {
                for (int i = 0; i < childCount; i++)
                {
                    TextEx child = m_Children.get(i);
                    // The previous cell can come from another parent: for a first child it is the
                    // parent's previous sibling or an ancestor's.
                    TextEx prevText = child.getPreviousText();
                
                    if (prevText != null)
                    {
                        int prevRight = prevText.getLeft() + prevText.getWidth();
              
                        // The border is removed only when the two cells meet exactly; any gap
                        // keeps both borders.
                        if ((child.getLeft() - prevRight) == 0)
                        {
                            child.setBorderLeft(false);
                        }
                    }
                }

                for (TextEx child : m_Children)
                {
                    child.mergeLeftRightBorders();
                }
            }
        }

        public void mergeTopBottomBorders()
        {
            int childCount = m_Children.size();
            
            if (childCount > 0)
            {
                for (int i = 0; i < childCount; i++)
                {
                    TextEx child = m_Children.get(i);
                    TextEx prevText = child.getPreviousText();
            
                    if (prevText != null)
                    {
                        // Unlike the left-right merge, no position check is made: any cell with a
                        // previous cell loses its top border.
                        child.setBorderTop(false);
                    }
                }
            
                for (TextEx child : m_Children)
                {
                    child.mergeTopBottomBorders();
                }
            }
        }

        /**
         * Walks upward until an ancestor has an earlier sibling and returns that sibling, or null
         * at the root; example: the first child of a parent's second child gets the parent's first
         * child.
         */
        protected TextEx getPreviousText()
        {
            if (m_Parent == null)
            {
                return null;
            }

            int index = m_Parent.getIndexOfChild(this);

            if (index > 0)
            {
                return (m_Parent.getChild(index - 1));
            }
            else
            {
                return (m_Parent.getPreviousText());
            }
        }

        protected TextEx getNextText()
        {
            if (m_Parent == null)
            {
                return null;
            }
            
            int index = m_Parent.getIndexOfChild(this);
            
            if ((index + 1) < m_Parent.getChildCount())
            {
                return (m_Parent.getChild(index + 1));
            }
            else
            {
                return (m_Parent.getNextText());
            }
        }

        public boolean hasChildren()
        {
            return !m_Children.isEmpty();
        }

        public boolean hasText()
        {
            return (m_Text != null);
        }

        public int getChildCount()
        {
            return m_Children.size();
        }

        public int getIndexOfChild(TextEx child)
        {
            return (m_Children.indexOf(child));
        }

        public TextEx getChild(int index)
        {
            return (m_Children.get(index));
        }

        public Iterator<TextEx> getChildIterator()
        {
            return m_Children.iterator();
        }

        /**
         * Shares the spare width among the children and packs them left to right from the first
         * child's left. Each child gets the remaining extra divided by the children still waiting,
         * so leftover pixels go to later children; example: width 100 over children 30 and 40
         * leaves 30, and they become 45 and 55.
         */
        protected void setChildWidth()
        {
            if (!m_Children.isEmpty())
            {
                int childWidth = getChildWidth();
                int extra = m_Width - childWidth;

                if (extra > 0)
                {
                    int count = m_Children.size();
                    int left = m_Children.get(0).getLeft();

                    for (int i = 0; i < count; i++)
                    {
                        TextEx child = m_Children.get(i);
                        int addWidth = extra / (count - i);

                        extra -= addWidth;

                        // Moving the whole subtree keeps grandchildren under their parent once
                        // earlier siblings have grown.
                        child.shiftBy(left - child.getLeft());
                        child.setWidth(child.getWidth() + addWidth);
                        // The child passes its new width on to its own children in the same way.
                        child.setChildWidth();
                        left += child.getWidth();
                    }
                }
            }
        }

        private void shiftBy(int dx)
        {
            setLeft(getLeft() + dx);

            for (TextEx child : m_Children)
            {
                child.shiftBy(dx);
            }
        }

        protected int getChildWidth()
        {
            int width = 0;

            for (TextEx child : m_Children)
            {
                width += child.getWidth();
            }

            return width;
        }

        /**
         * Only a cell with neither text nor children is empty, so a blank cell that still has
         * children is not.
         */
        public boolean isEmpty()
        {
            return m_Children.isEmpty() && (m_Text == null);
        }

        public String toString()
        {
            StringBuilder b = new StringBuilder();

            buildString(b, 0);

            return b.toString();
        }

        @Override
        public void setWidth(int width)
        {
            super.setWidth(width);
        }

        /**
         * Writes one indented line per cell with its text and bounds, for debug output.
         */
        private void buildString(StringBuilder b, int level)
        {
            for (int i = 0; i < level; i++)
            {
                b.append("  ");
            }

            if (m_Text != null)
            {
                b.append(m_Text.getText());
            }
            else
            {
                b.append("Null Text");
            }

            b.append("(");
            b.append(getLeft());
            b.append(",");
            b.append(getTop());
            b.append(",");
            b.append(getWidth());
            b.append(",");
            b.append(getHeight());
            b.append(")");
            b.append("\n");

            for (TextEx child : m_Children)
            {
                child.buildString(b, level + 1);
            }
        }

        public void setText(String text)
        {
            // Needs a cell made with a Text; a blank TextEx has none.
            m_Text.setText(text);
        }

        private List<TextEx> m_Children = new ArrayList<TextEx>();
        private boolean m_Significant;
    }

    /**
     * The longest level name is accepted but not passed on, and measures are null, so leaves are
     * level members only.
     */
    public TextTree(CubeHeader cubeHeader, String rootTitle, RootTreeNode root, IFontMeasurer textMeasurer, String longestLevelName,
                    String[] levelNames, boolean totalsAfter)
    {
        this(cubeHeader, rootTitle, root, textMeasurer, levelNames, totalsAfter, null);
    }

    /**
     * 
     * @param cubeHeader
     * @param rootTitle
     * @param root
     * @param textMeasurer
     * @param levelNames
     * @param totalsAfter
     * @param measures can be null if only levels.
     */
    public TextTree(CubeHeader cubeHeader, String rootTitle, RootTreeNode root, IFontMeasurer textMeasurer, String[] levelNames,
                    boolean totalsAfter, Measure[] measures)
    {
        m_CubeHeader = cubeHeader;
        m_Root = root;

        m_FontMeasurer = textMeasurer;
        m_TotalsAfter = totalsAfter;
        m_Measures = measures;
        m_LevelTitles = levelNames;

        // The order matters: both lists are collected from the finished tree, and applyStyles
        // works on that tree before any layout happens.
        m_TextRoot = buildRootNode(m_Root, rootTitle);

        buildAll();

        buildLeafNodes();

        applyStyles();
    }

    public TextEx getRoot()
    {
        return m_TextRoot;
    }

    /**
     * Needs at least as many leaves as columns, because the leaf iterator is advanced once per
     * entry. Leaves take the given positions, then parents are resized to cover them and texts are
     * refitted.
     */
    public void adjustColumns(int[] columnLefts, int[] columnWidths)
    {
        Iterator<TextEx> leaves = m_TextLeaves.iterator();

        for (int i = 0; i < columnLefts.length; i++)
        {
            TextEx leaf = leaves.next();

            leaf.setLeft(columnLefts[i]);
            leaf.setWidth(columnWidths[i]);
        }

        growParents(m_TextRoot);

        constrainText();
    }

    /**
     * Merging must occur after adjusting columns.
     */
    public void mergeBorders()
    {
        // The orientation comes from the last layout call, which is why merging must come after
        // layout and column adjustment.
        if (m_Orientation == HORIZONTAL)
        {
            // merge left-right, but only if there is a border on both sides
            if (m_TextRoot.isBorderLeft() && m_TextRoot.isBorderRight())
            {
                m_TextRoot.mergeLeftRightBorders();
            }
        }
        else
        {
            if (m_TextRoot.isBorderTop() && m_TextRoot.isBorderBottom())
            {
                m_TextRoot.mergeTopBottomBorders();
            }
        }
    }

    /**
     * Builds the depth-based colour style from the header's two background colours. If only one is
     * set, the other becomes the same RGB with alpha 0, so the fade runs to transparent.
     */
    public TableStyle getTableStyle()
    {
        String topColor = m_CubeHeader.getBackgroundTopLeft();
        String bottomColor = m_CubeHeader.getBackgroundBottomRight();
        Color solidColor = null;
        Color fadeColor = null;

        if (StringUtil.notEmpty(topColor))
        {
            solidColor = StandardColor.lookup(topColor);
        }

        if (StringUtil.notEmpty(bottomColor))
        {
            fadeColor = StandardColor.lookup(bottomColor);
        }

        if ((solidColor != null) || (fadeColor != null))
        {
            if (solidColor == null)
            {
                assert (fadeColor != null);
                solidColor = new Color(fadeColor.getRed(), fadeColor.getGreen(), fadeColor.getBlue(), 0);
            }
            else if (fadeColor == null)
            {
                fadeColor = new Color(solidColor.getRed(), solidColor.getGreen(), solidColor.getBlue(), 0);
            }
        }

        int depth = m_Root.getMaxDepth();

        // Column headers get one more colour level than the tree depth.
        if (m_CubeHeader instanceof CubeColumn)
        {
            // account for columns!
            depth++;
        }

        return new TableStyle(solidColor, fadeColor, depth);
    }

    protected void applyStyles()
    {
        TableStyle style = getTableStyle();

        // Defaults the font colour to black before the header's settings are copied to every cell.
        if (StringUtil.isEmpty(m_CubeHeader.getFontColor()))
        {
            m_CubeHeader.setFontColor("Black");
        }

        m_TextRoot.applyStyles(m_CubeHeader, style, 0);
    }

    private void verify()
    {
        for (TextEx textEx : m_AllText)
        {
            textEx.verify();
        }
    }

    public void showHeaders(boolean showHeaders)
    {
        m_ShowHeaders = showHeaders;
    }

    /**
     * Takes the deepest leaf, using TextEx.getDepth where the root is 1.
     */
    public int getDepth()
    {
        int depth = 0;

        for (TextEx textEx : m_TextLeaves)
        {
            depth = Math.max(depth, textEx.getDepth());
        }

        return depth;
    }

    public void layoutHorizontal(int maxHeight)
    {
        m_Orientation = HORIZONTAL;

        // With no header title the root cell is hidden, but its children are still shown.
        if (StringUtil.isEmpty(m_CubeHeader.getTitle()))
        {
            // do not show tree hierarchy label.
            // NOTE: We still show the labels for the children of the root.
            m_TextRoot.hide();
        }

        if (m_ShowHeaders == false)
        {
            m_TextRoot.hideHeaders();
        }

        // The given height is used for every visible row, starting at the origin.
        m_TextRoot.layoutHorizontal(0, 0, maxHeight);

        // positionLeafNodes aligns the tops of all leaf cells.
        positionLeafNodes();

        // Parents are resized before texts are fitted, so each Text is placed inside its cell's
        // final bounds.
        growParents(m_TextRoot);

        constrainText();
    }

    public void layoutVertical(int maxWidth, int startPosition, int maxHeight)
    {
        m_Orientation = VERTICAL;

        // The tree starts to the right of maxWidth at startPosition, with the given row height.
        m_TextRoot.layoutVertical(maxWidth, startPosition, maxHeight);

        int maxRight = 0;

        // Finds the rightmost leaf edge so every leaf can end on the same right edge, whatever its
        // depth.
        for (TextEx leaf : m_TextLeaves)
        {
            int right = leaf.getLeft() + leaf.getWidth();

            if (right > maxRight)
            {
                maxRight = right;
            }
        }

        // Now we align all the leaves to the right.

        for (TextEx leaf : m_TextLeaves)
        {
            leaf.setLeft(maxRight - leaf.getWidth());
        }

        constrainText();

        growParents(m_TextRoot);
    }

    private void growParents(TextEx root)
    {
        root.growParents(m_Orientation);
    }

    public Iterator<TextEx> getTextIterator()
    {
        verify();

        return m_AllText.iterator();
    }

    private void constrainText()
    {
        // Only cells in m_AllText, the significant ones found at construction time, have their
        // text fitted.
        for (TextEx textEx : m_AllText)
        {
            textEx.constrainText();
        }
    }

    private void buildAll()
    {
        m_AllText = new ArrayList<TextEx>();
        m_TextRoot.buildAll(m_AllText);
    }

    private void buildLeafNodes()
    {
        m_TextLeaves = new ArrayList<TextEx>();
        m_TextRoot.buildLeaves(m_TextLeaves);
        for (TextEx child : m_TextLeaves)
        {
            child.setKeepTogether(true);
        }
    }

    /**
     * Only with measures: each leaf moves down to the lowest leaf top, and its parent is stretched
     * to reach it. Example: leaves at tops 20 and 40 both move to 40, and a parent at top 20 gets
     * height 20.
     */
    private void positionLeafNodes()
    {
        if (m_Measures != null)
        {
            // Move every leaf down to the lowest leaf top
            // and stretch its parent to reach it.
            int maxHeight = 0;
    
            for (TextEx leaf : m_TextLeaves)
            {
                int y2 = leaf.getTop();
    
                if (y2 > maxHeight)
                {
                    maxHeight = y2;
                }
            }
    
            for (TextEx leaf : m_TextLeaves)
            {
                leaf.setTop(maxHeight);
                TextEx parent = leaf.getParent();
                parent.setHeight(maxHeight - parent.getTop());
            }
        }
    }

    public Iterator<TextEx> getLeafIterator()
    {
        return (m_TextLeaves.iterator());
    }

    /**
     * Sets one leaf's width and zeroes every ancestor's width so the next layout re-sizes them
     * from their children, then lays the whole tree out again.
     */
    public void setColumnWidth(int columnIndex, int width, int maxHeight)
    {
        TextEx leaf = m_TextLeaves.get(columnIndex);

        leaf.setWidth(width);

        TextEx ptr = leaf.getParent();

        while (ptr != null)
        {
            ptr.setWidth(0);
            ptr = ptr.getParent();
        }

        layoutHorizontal(maxHeight);
    }

    protected TextEx buildRootNode(TreeNode root, String title)
    {
        TextEx node = createText(title);
        List<TreeNode> children = root.getChildren();

        if (children.isEmpty())
        {
            buildDetail(node, root);
        }
        else
        {
            buildLevelDetailNode(children, node, root);
        }

        return node;
    }

    /**
     * Same as buildRootNode, called for each non-root node: a node with children gets level cells
     * and totals, a node without children gets one cell per measure.
     */
    protected TextEx buildNode(TreeNode root, String title)
    {
        TextEx node = createText(title);
        List<TreeNode> children = root.getChildren();

        if (children.isEmpty())
        {
            buildDetail(node, root);
        }
        else
        {
            // includes totals and calls buildNode
            buildLevelDetailNode(children, node, root);
        }

        return node;
    }

    /**
     * With no measures a leaf node gets no children, so the leaf is the member cell itself.
     */
    protected void buildDetail(TextEx parentText, TreeNode root)
    {
        if (m_Measures != null)
        {
            for (int j = 0; j < m_Measures.length; j++)
            {
                parentText.addChild(buildNode(root, m_Measures[j]));
            }
        }
    }

    protected void buildLevelDetailNode(List<TreeNode> children, TextEx parentText, TreeNode root)
    {
        boolean totals = root.isShowTotals();
        
        // The totals cell goes before the members when totals come first, and after them
        // otherwise.
        if (!m_TotalsAfter && totals)
        {
            buildLevelResultNode(parentText, root);
        }

        for (TreeNode child : children)
        {
            parentText.addChild(buildNode(child, child.getName()));
        }

        if (m_TotalsAfter && totals)
        {
            buildLevelResultNode(parentText, root);
        }
    }

    protected void buildLevelResultNode(TextEx parentText, TreeNode root)
    {
        // The totals cell's title is the level title at the node's depth, so m_LevelTitles needs
        // an entry for each depth that shows totals.
        int level = root.getDepth();

        TextEx levelNode = createText(m_LevelTitles[level]);

        // Marked significant so it is collected and styled even if its title is empty.
        levelNode.setSignificant(true);

        parentText.addChild(levelNode);

        // The measure cells under a totals cell use the same tree node as the level, so their
        // names resolve from the level's path.
        if (m_Measures != null)
        {
            for (int j = 0; j < m_Measures.length; j++)
            {
                levelNode.addChild(buildNode(root, m_Measures[j]));
            }
        }
    }

    /*
     * Builds the measure cell; its title comes from the measure's column name
     * pattern if one is set, otherwise from the result name.
     */
    protected TextEx buildNode(TreeNode root, Measure measure)
    {
        String text;

        String format = measure.getColumnNamePattern();

        if (StringUtil.notEmpty(format))
        {
            ArgumentMap.CallbackMap map = new ArgumentMap.CallbackMap();
            StringBuffer buffer = new StringBuffer();
            TreeNode[] path = root.getPath();

            // Each path element's name is stored under its index as a key, and joined with a slash
            // after every name. Example: path Europe, France gives 0=Europe, 1=France and
            // hierarchy "Europe/France/".
            for (int j = 0; j < path.length; j++)
            {
                map.put(String.valueOf(j), path[j].getName());
                buffer.append(path[j].getName());
                buffer.append("/");
            }

            map.put("hierarchy", buffer.toString());
            map.put("field", measure.getName());
            map.put("measure", measure.getResultName());
            map.put("fn", measure.getFunction().getName());
            // The "*" key is the hierarchy followed by the result name, such as "Europe/France/"
            // plus the measure's result name.
            map.put("*", (buffer.toString() + measure.getResultName()));
            text = ArgumentMap.substitute(format, map);
        }
        else
        {
            text = measure.getResultName();
        }

        return createText(text);
    }

    public TextEx createText(String text)
    {
        TextEx node = null;

        // Empty text gives a blank, non-significant cell with the font height but no width, so it
        // adds a row but no column width.
        if (StringUtil.notEmpty(text))
        {
            Text t = new Text();

            // The text "null" is shown as empty, but the cell is still built, measured and marked
            // significant.
            if ("null".equals(text))
            {
                // convert null data to empty strings
                text = "";
            }

            t.setText(text);
            t.setWidth(Label.pixelRound(m_FontMeasurer.getWidth(text)));
            t.setHeight((int) m_FontMeasurer.getHeight());
            t.setAscent((int) m_FontMeasurer.getAscent());
            node = new TextEx(t);
            node.setSignificant(true);
            // The cell's size is the measured text size plus the header margins on each side,
            // which constrainText later takes back off.
            node.setWidth(t.getWidth() + m_CubeHeader.getLeftMargin() + m_CubeHeader.getRightMargin());
            node.setHeight(t.getHeight() + m_CubeHeader.getTopMargin() + m_CubeHeader.getBottomMargin());
        }
        else
        {
            node = new TextEx();
            node.setHeight((int) m_FontMeasurer.getHeight());
        }

        return node;
    }

    private String[] m_LevelTitles;
    private String m_GrandTotalTitle;
    private CubeHeader m_CubeHeader;
    private RootTreeNode m_Root;
    private IFontMeasurer m_FontMeasurer;
    private boolean m_TotalsAfter;
    private Measure[] m_Measures;
    private TextEx m_TextRoot;
    private List<TextEx> m_AllText;
    private List<TextEx> m_TextLeaves;
    private int m_Orientation;
    private boolean m_ShowHeaders = true;
    private int m_LevelCount = -1;

    private final static int HORIZONTAL = 1;
    private final static int VERTICAL = 2;

    static final ElxLoggerJ m_Log = ElxLoggerJ.getLogger(TextTree.class);
}
