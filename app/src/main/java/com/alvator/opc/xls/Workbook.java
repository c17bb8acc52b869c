/*
 * Builds a spreadsheet package around the workbook part. The constructor loads a template workbook
 * and its relationships, then registers the theme, document-property, shared-strings and styles
 * parts. Each sheet added later gets a sheet entry in the workbook XML and a worksheet
 * relationship. output gathers this part and every sub-part into a package, including each sheet's
 * own sub-parts, and zips it to the stream.
 */
package com.alvator.opc.xls;

import com.alvator.jdom.Element;
import com.alvator.opc.Build;
import com.alvator.opc.ContentTypes;
import com.alvator.opc.Part;
import com.alvator.opc.Relationship;
import com.alvator.opc.RelationshipsPart;
import com.alvator.opc.ResourcePart;
import com.alvator.opc.ZipWriter;
import com.alvator.opc.util.XMLUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class Workbook extends ExtendedXMLPart {

    public static final String CONTENT_TYPE = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet.main+xml";

    private static final String WORKBOOK = "com/alvator/opc/xls/parts/workbook.xml";
    private static final String WORKBOOK_RELS = "com/alvator/opc/xls/parts/workbook.xml.rels";

    /**
     * Order matters: buildExtensionPoints needs the loaded document to find the sheets element.
     * The shared strings and styles fields are set by their initializers, which run before this
     * body.
     */
    public Workbook() throws IOException {
        super("/xl/workbook.xml", CONTENT_TYPE);
        setDocument(XMLUtil.loadResource(WORKBOOK));
        buildExtensionPoints();
        buildResources();
        buildRelationships();
    }

    public Sheet newSheet(String name, String title) throws IOException {
        Sheet s = new Sheet(m_IDGenerator, name, title);
        addSheet(s);
        return s;
    }

    /**
     * Names sheets in sequence: the first call gives /xl/worksheets/sheet1.xml and, for a blank
     * title, the title Sheet1; title must not be null. newSheet does not advance this counter, so
     * a name already taken makes addSheet throw.
     */
    public Sheet nextSheet(String title) throws IOException {
        String name = "/xl/worksheets/sheet" + (++m_SheetId) + ".xml";
        if (title.trim().length() == 0) {
            title = "Sheet" + m_SheetId;
        }
        return newSheet(name, title);
    }

    public void output(OutputStream out) throws IOException {
        com.alvator.opc.Package pkg = new com.alvator.opc.Package();

        RelationshipsPart relPart = pkg.getRelationships();
        // The package-level relationships point at the workbook and at the two document-property
        // parts registered in buildResources.
        relPart.addRelationship(new Relationship(XLSConstants.TYPE_OFFICE_DOCUMENT, "xl/workbook.xml"));
        relPart.addRelationship(new Relationship(XLSConstants.TYPE_APP, "docProps/app.xml"));
        relPart.addRelationship(new Relationship(XLSConstants.TYPE_CORE, "docProps/core.xml"));

        pkg.addPart(this);

        for (Part p : getSubParts()) {
            pkg.addPart(p);
        }

        // ContentTypes is created after every other part is in the package, and it is given the
        // package itself.
        pkg.addPart(new ContentTypes(pkg));
        ZipWriter.write(pkg, out);
    }

    public IDGenerator getIDGenerator() {
        return m_IDGenerator;
    }

    public TextCell newTextCell(Location location, String content) {
        int idx = m_SharedStrings.addString(content);
        return new TextCell(location, idx);
    }

    public BooleanCell newBooleanCell(Location location, boolean value) {
        return new BooleanCell(location, value);
    }

    public BooleanCell newBooleanCell(Location location, Boolean value) {
        return new BooleanCell(location, value);
    }

    public NumberCell newNumberCell(Location location, long l) {
        return new NumberCell(location, l);
    }

    public NumberCell newNumberCell(Location location, double d) {
        return new NumberCell(location, d);
    }

    /**
     * Each sheet is followed directly by its own sub-parts, while other parts are added as they
     * are. The returned list cannot be modified.
     */
    public List<Part> getSubParts() {
        List<Part> result = new ArrayList<>();
        for (Part p : m_SubParts) {
            if (p instanceof Sheet) {
                Sheet s = (Sheet) p;
                result.add(s);
                result.addAll(s.getSubParts());
            } else {
                result.add(p);
            }
        }
        return Collections.unmodifiableList(result);
    }

    public Styles getStyles() {
        return m_Styles;
    }

    public void addSheet(Sheet s) {
        assert (s.getName().startsWith("/xl/worksheets/"));
        assert (s.getTitle().trim().length() > 0);

        // Names must be unique and a duplicate throws. A repeated title is not rejected; instead
        // the sheet adjusts it against the current titles.
        if (getSheetNames().contains(s.getName())) {
            throw new IllegalArgumentException("Sheet named " + s.getName() + " already added");
        }

        if (getSheetTitles().contains(s.getTitle())) {
            fixTitle(s);
        }

        Element sh = new Element("sheet", Build.NS_S);
        sh.setAttribute("sheetId", m_IDGenerator.getSheetNo());
        // Drops the leading /xl/ so the target is relative to the workbook:
        // /xl/worksheets/sheet1.xml becomes worksheets/sheet1.xml.
        String partName = s.getName().substring(4);
        sh.setAttribute("name", s.getTitle());
        // addRelationship returns the new relationship id, which the sheet element stores in an id
        // attribute in the Build.NS_R2 namespace.
        String relationshipId = addRelationship(new Relationship(XLSConstants.TYPE_SHEET, partName));
        sh.setAttribute("id", relationshipId, Build.NS_R2);
        m_Sheets.addContent(sh);
        m_SubParts.add(s);
    }

    protected void fixTitle(Sheet s) {
        s.fixTitle(getSheetTitles());
    }

    protected void buildExtensionPoints() throws IOException {
        m_Sheets = getElement(m_Document.getRootElement(), "/s:workbook/s:sheets");
    }

    /**
     * These are fixed parts loaded from bundled resources, plus the shared strings and styles
     * parts this workbook owns. Because sheets are appended later, these parts always come ahead
     * of any sheet in getSubParts.
     */
    protected void buildResources() {
        m_SubParts.add(new ResourcePart("/xl/theme/theme1.xml", XLSConstants.CTYPE_THEME, "com/alvator/opc/xls/parts/theme/theme1.xml"));
        m_SubParts.add(new ResourcePart("/docProps/app.xml", XLSConstants.CTYPE_APP, "com/alvator/opc/xls/parts/docProps/app.xml"));
        m_SubParts.add(new ResourcePart("/docProps/core.xml", XLSConstants.CTYPE_CORE, "com/alvator/opc/xls/parts/docProps/core.xml"));
        m_SubParts.add(m_SharedStrings);
        m_SubParts.add(m_Styles);
    }

    /**
     * Starts from the template relationships, then adds relative targets for shared strings and
     * styles; for example, styles.xml points to the /xl/styles.xml part.
     */
    private void buildRelationships() throws IOException {
        initRelationships();
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        InputStream in = loader.getResourceAsStream(WORKBOOK_RELS);
        m_Relationships.loadRelationships(in);

        Relationship r = new Relationship(XLSConstants.TYPE_SHARED_STRINGS, "sharedStrings.xml");
        m_Relationships.addRelationship(r);

        r = new Relationship(XLSConstants.TYPE_STYLES, "styles.xml");
        m_Relationships.addRelationship(r);
    }

    private Set<String> getSheetNames() {
        Set<String> result = new TreeSet<>();
        for (Part p : m_SubParts) {
            if (p instanceof Sheet) {
                result.add(p.getName());
            }
        }
        return result;
    }

    private Set<String> getSheetTitles() {
        Set<String> result = new TreeSet<>();
        for (Part p : m_SubParts) {
            if (p instanceof Sheet) {
                result.add(((Sheet) p).getTitle());
            }
        }
        return result;
    }

    private final SharedStrings m_SharedStrings = new SharedStrings();
    private final Styles m_Styles = new Styles();
    private final List<Part> m_SubParts = new ArrayList<>();
    /**
     * Shared with every sheet that newSheet creates, and the source of the sheetId values set in
     * addSheet.
     */
    private final IDGenerator m_IDGenerator = new IDGenerator();
    private Element m_Sheets;
    /**
     * Counter behind nextSheet's names; only nextSheet changes it.
     */
    private int m_SheetId = 0;
}
