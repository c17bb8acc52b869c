/*
 * Builds one worksheet part from a template and fills it through elements that are located once at
 * construction. Rows go into sheetData in index order while the dimension range grows, columns go
 * into cols, and merges go into mergeCells. The first image creates a drawing part, each image is
 * stored as a PNG part, and both kinds are collected as sub-parts for the caller. The shared
 * IDGenerator numbers the drawings, graphics and images.
 */
package com.alvator.opc.xls;

import com.alvator.jdom.Element;
import com.alvator.opc.BinaryPart;
import com.alvator.opc.Build;
import com.alvator.opc.Part;
import com.alvator.opc.Relationship;
import com.alvator.opc.util.XMLUtil;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;

public class Sheet extends ExtendedXMLPart {
    //------------------------------------------------------------------------------

    public static final long IMAGE_DPI = 96;

    public static final String CONTENT_TYPE = "application/vnd.openxmlformats-officedocument.spreadsheetml.worksheet+xml";

    private static final String SHEET = "com/alvator/opc/xls/parts/worksheet/sheet1.xml";

    //--------------------------------------------------------------------------

    public Sheet(final IDGenerator idGenerator, final String name, final String title) throws IOException {
        super(name, CONTENT_TYPE);
        m_IDGenerator = idGenerator;
        // The title is cleaned and cut to 31 characters here; fixTitle may change it again later.
        m_Title = normalizeName(title);
        setDocument(XMLUtil.loadResource(SHEET));
        buildExtensionPoints();
    }

    //--------------------------------------------------------------------------

    public void fixTitle(final Set<String> used) {
        // Always appends a number, starting at 1, and only reads used: base "Data" with "Data1"
        // already used gives "Data2".
        final String base = m_Title;
        int no = 1;
        String test = numberedTitle(base, no);
        while (used.contains(test)) {
            ++no;
            test = numberedTitle(base, no);
        }
        m_Title = test;
    }

    public void setTabColor(final Color color) throws IOException {
        final Element e = getElement(m_Document.getRootElement(), "/s:worksheet/s:sheetPr/s:tabColor");
        e.removeAttribute("auto");
        e.setAttribute("rgb", CellUtil.ARGB(color));
    }

    //--------------------------------------------------------------------------

    public String getTitle() {
        return m_Title;
    }

    public void addRow(final Row row) {
        // A row must have cells, because its first and last locations feed the range below.
        assert !row.isEmpty();
        final int index = row.getIndex();
        if (m_RowBitSet.get(index)) {
            throw new IllegalStateException("Already a row " + index);
        }
        m_RowBitSet.set(index);
        m_Rows.add(row);
        Collections.sort(m_Rows);
        // Same sorted insertion as Row.addCell: the position in m_Rows matches the child index in
        // sheetData.
        final int idx = Collections.binarySearch(m_Rows, row);
        m_SheetData.addContent(idx, row.getElement());
        // The range starts at (0,0), so it always includes A1: one row at index 3 with cells in
        // columns 2 to 4 gives "A1:E4", and a lone A1 cell gives "A1".
        m_TopLeft = Location.min(m_TopLeft, row.getFirstLocation());
        m_BottomRight = Location.max(m_BottomRight, row.getLastLocation());
        if (m_TopLeft.equals(m_BottomRight)) m_Dimension.setAttribute("ref", m_TopLeft.getName());
        else m_Dimension.setAttribute("ref", m_TopLeft.getName() + ":" + m_BottomRight.getName());
    }

    public void addCol(final Col col) {
        if (m_ColBitSet.get(col.idx)) {
            throw new IllegalStateException("Already a col " + col.idx);
        }
        while (m_ColList.size() <= col.idx) m_ColList.add(null);
        // m_ColList is padded with nulls so that its index equals the column index; col elements
        // are appended in the order of the calls.
        m_ColList.set(col.idx, col);
        m_ColBitSet.set(col.idx);
        m_Cols.addContent(col.getElement());
    }

    public int getColStart(final int idx) {
        int start = 0;
        // Missing columns count as zero: widths 100 at column 0 and 50 at column 2 give
        // getColStart(3) = 150. idx may be at most one past the highest column added.
        for (int i = 0; i < idx; ++i) {
            final Col col = m_ColList.get(i);
            if (col != null) start += col.width;
        }
        return start;
    }

    public void mergeCells(final Location a, final Location b) {
        final Element e = new Element("mergeCell", Build.NS_S);
        e.setAttribute("ref", a.getName() + ":" + b.getName());
        m_MergeCells.addContent(e);
    }

    public void addImage(final Location a, final Location b, final long x, final long y, final BufferedImage bi) throws IOException {
        // The drawing part, its relationship and the worksheet's drawing element are created only
        // with the first image; later images reuse them.
        if (m_Drawing == null) {
            final String name = "/xl/drawings/drawing" + m_IDGenerator.getDrawingNo() + ".xml";
            m_Drawing = new Drawing(name);
            m_SubParts.add(m_Drawing);
            final Relationship rel = new Relationship("http://schemas.openxmlformats.org/officeDocument/2006/relationships/drawing", name);
            final String id = addRelationship(rel);
            final Element e = new Element("drawing", "http://schemas.openxmlformats.org/spreadsheetml/2006/main");
            e.setAttribute("id", id, Build.NS_R2);
            m_Document.getRootElement().addContent(e);
        }
        final TwoCellAnchor tca = new TwoCellAnchor();
        tca.topLeft = a;
        tca.bottomRight = b;
        // 914400 EMUs per inch at 96 DPI is 9525 per pixel, so x = 10 gives 95250.
        tca.x = x * 914400 / IMAGE_DPI;
        tca.y = y * 914400 / IMAGE_DPI;
        // The long literal keeps the product in long arithmetic: 3000 px × 914400 exceeds
        // Integer.MAX_VALUE.
        tca.width = bi.getWidth() * 914400L / IMAGE_DPI;
        tca.height = bi.getHeight() * 914400L / IMAGE_DPI;
        tca.gid = m_IDGenerator.getGraphicsNo();
        // The image has to be stored first, because addTwoCellAnchor builds its relationship from
        // imageLocation.
        tca.imageLocation = storeImage(bi);
        m_Drawing.addTwoCellAnchor(tca);
    }

    public String storeImage(final BufferedImage bi) throws IOException {
        // Image numbers come from the shared generator, so a name such as /xl/media/image1.png
        // does not repeat among sheets that share it.
        final String idx = m_IDGenerator.getImageNo();
        final String name = "image" + idx + ".png";
        final String location = "/xl/media/" + name;
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ImageIO.write(bi, "PNG", baos);
        final BinaryPart part = new BinaryPart(location, "image/png", baos.toByteArray());
        m_SubParts.add(part);
        return location;
    }

    public List<Part> getSubParts() {
        // Holds the drawing and the images in creation order, as a read-only view.
        return Collections.unmodifiableList(m_SubParts);
    }

    //--------------------------------------------------------------------------

    @Override
    public void write(final OutputStream stream) throws IOException {
        // The parent check lets write run more than once, because a removed element no longer has
        // a parent.
        if (m_Cols.getChildren().isEmpty()) {
            final Element parent = m_Cols.getParentElement();
            if (parent != null) parent.removeContent(m_Cols);
        }
        final int count = m_MergeCells.getChildren().size();
        if (count == 0) {
            final Element parent = m_MergeCells.getParentElement();
            if (parent != null) parent.removeContent(m_MergeCells);
        } else {
            m_MergeCells.setAttribute("count", String.valueOf(count));
        }
        super.write(stream);
    }

    //--------------------------------------------------------------------------

    public static String normalizeName(final String title) {
        // Replaces the listed characters with underscores and then cuts to 31 characters: "Q1/Q2:
        // Sales" becomes "Q1_Q2_ Sales".
        final String result = title
            .replace('/', '_')
            .replace('\\', '_')
            .replace('?', '_')
            .replace('*', '_')
            .replace('[', '_')
            .replace(']', '_')
            .replace(':', '_')
            .replace('{', '_')
            ;
        if (result.length() > 31) return result.substring(0, 31);
        return result;
    }

    public static String numberedTitle(final String base, final int no) {
        final int len = (base + no).length();
        if (len <= 31) return base + no;
        // Trims the base, never the number, to fit in 31 characters: a 30-character base with no =
        // 12 loses one base character.
        final int n = len - 31;
        return base.substring(0, base.length() - n) + no;
    }

    //--------------------------------------------------------------------------

    protected void buildExtensionPoints() throws IOException {
        final Element root = m_Document.getRootElement();
        m_Cols = getElement(root, "/s:worksheet/s:cols");
        m_MergeCells = getElement(root, "/s:worksheet/s:mergeCells");
        m_SheetData = getElement(root, "/s:worksheet/s:sheetData");
        m_Dimension = getElement(root, "/s:worksheet/s:dimension");
        // getElement already throws when a path matches nothing, so these asserts only state that
        // each point exists.
        assert m_Cols != null;
        assert m_MergeCells != null;
        assert m_SheetData != null;
        assert m_Dimension != null;
    }

    //--------------------------------------------------------------------------

    private List<Col> m_ColList = new ArrayList<Col>();

    private Drawing m_Drawing;

    private Element m_Cols;

    private Element m_MergeCells;

    private Element m_SheetData;

    private Element m_Dimension;

    private final IDGenerator m_IDGenerator;

    private final List<Part> m_SubParts = new ArrayList<Part>();

    private final List<Row> m_Rows = new ArrayList<Row>();

    private final BitSet m_RowBitSet = new BitSet();

    private final BitSet m_ColBitSet = new BitSet();

    private String m_Title;

    private Location m_TopLeft = new Location(0, 0);

    private Location m_BottomRight = new Location(0, 0);
}
