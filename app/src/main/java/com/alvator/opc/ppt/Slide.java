package com.alvator.opc.ppt;

import com.alvator.jdom.Element;
import com.alvator.opc.BinaryPart;
import com.alvator.opc.Build;
import com.alvator.opc.Part;
import com.alvator.opc.Relationship;
import com.alvator.opc.util.ColorUtil;
import com.alvator.opc.util.Snippet;
import com.alvator.opc.util.XMLUtil;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Encapsulates a slide within a PowerPoint presentation.
 */
public class Slide extends ExtendedXMLPart {

    /** Content type for a slide */
    public static final String CONTENT_TYPE =
            "application/vnd.openxmlformats-officedocument.presentationml.slide+xml";

    // Constants.
    private static final String SLIDE = "com/alvator/opc/ppt/parts/slides/slide.xml";
    private static final String PIC = "com/alvator/opc/ppt/snippets/pic.xml";
    private static final String RECT = "com/alvator/opc/ppt/snippets/rect.xml";
    private static final String TEXT = "com/alvator/opc/ppt/snippets/text.xml";

    /**
     * Create a slide.
     * 
     * @param generator
     *            the ID generator.
     * @param name
     *            the slide name.
     * @throws IOException
     *             if the blank slide resource cannot be loaded.
     */
    public Slide(IDGenerator generator, String name) throws IOException {

        super(name, CONTENT_TYPE);

        // Save the ID generator.
        m_IDGenerator = generator;

        // Load slide.xml.
        setDocument(XMLUtil.loadResource(SLIDE));

        // Build dynamic document elements.
        buildExtensionPoints();

        // Create a relationship for the layout part.
        addRelationship(new Relationship(
                PPTConstants.TYPE_SLIDE_LAYOUT,
                "../slideLayouts/slideLayout7.xml"));
    }

    /**
     * Returns the collection of subordinate parts.
     */
    public List<Part> getSubParts() {

        return Collections.unmodifiableList(m_SubParts);
    }

    /**
     * Adds a rectangle to the slide.
     * 
     * @param pos
     *            the position.
     * @param fill
     *            the background color.
     * @param style
     *            the line style.
     * @param color
     *            the line color.
     * @param width
     *            the line width.
     * @throws IOException
     *             if an error occurs.
     */
    public void addRectangle(Rectangle pos, Color fill, int style, Color color, int width)
            throws IOException {

        // A border needs a color, a positive width and a style other than NONE. Any missing
        // condition gives a "no line" outline instead.
        boolean hasBorder = color != null && width > 0 && style != BorderStyleId.NONE_ID;

        // Instantiate snippet.
        Map<String, String> tags = new HashMap<String, String>();
        tags.put("id", m_IDGenerator.getUniqueId());
        tags.put("no", m_IDGenerator.getShapeNo());
        // Position is given in twips and converted to EMUs. For example, 1440 twips * 635 =
        // 914400, which is 1 inch. The long multiplication avoids int overflow.
        tags.put("x", String.valueOf(pos.x * PPTConstants.UNITS_PER_TWIP));
        tags.put("y", String.valueOf(pos.y * PPTConstants.UNITS_PER_TWIP));
        tags.put("width", String.valueOf(pos.width * PPTConstants.UNITS_PER_TWIP));
        tags.put("height", String.valueOf(pos.height * PPTConstants.UNITS_PER_TWIP));
        Element sp = SNIPPET_RECT.getElement(tags);

        // Locate shape properties element.
        Element spPr = sp.getChild("spPr", Build.NS_P);

        // Build fill.
        if (fill != null) {
            // With no fill color, an explicit noFill is written, giving a transparent shape.
            spPr.addContent(solidFill(fill));
        } else {
            spPr.addContent(Build.a("noFill"));
        }

        // Build outline.
        Element outline;

        if (hasBorder) {

            // Instantiate outline and components.
            outline = Build.a("ln",
                    "w",
                    String.valueOf(width * PPTConstants.UNITS_PER_TWIP));
            Element fillColor = solidFill(color);
            Element mitre = Build.a("miter", "lim", "800000");
            Element prstDash = null;
            // Styles without a case fall through with no prstDash, which leaves the line solid.
            switch (style) {
            case BorderStyleId.DASHED_ID:
                prstDash = Build.a("prstDash", "val", "dash");
                break;
            case BorderStyleId.DOTTED_ID:
                prstDash = Build.a("prstDash", "val", "sysDot");
                break;
            case BorderStyleId.SOLID_ID:
                break;
            case BorderStyleId.DOTDASH_ID:
                prstDash = Build.a("prstDash", "val", "lgDashDot");
                break;
            case BorderStyleId.DOTDOTDASH_ID:
                prstDash = Build.a("prstDash", "val", "lgDashDotDot");
                break;
            default:
                break;
            }
            Element headEnd = Build.a("headEnd");
            Element tailEnd = Build.a("tailEnd");

            // Build <a:ln>.
            outline.addContent(fillColor);
            if (prstDash != null) {
                outline.addContent(prstDash);
            }
            outline.addContent(mitre);
            outline.addContent(headEnd);
            outline.addContent(tailEnd);
            spPr.addContent(outline);

        } else {
            // Instantiate outline and components.
            outline = Build.a("ln", "w", "9525");
            Element noFill = Build.a("noFill");
            Element mitre = Build.a("miter", "lim", "800000");
            Element headEnd = Build.a("headEnd");
            Element tailEnd = Build.a("tailEnd");

            // Build <a:ln>.
            outline.addContent(noFill);
            outline.addContent(mitre);
            outline.addContent(headEnd);
            outline.addContent(tailEnd);
            spPr.addContent(outline);
        }

        // Add shape to document.
        m_ShapeTree.addContent(sp);
    }

    /**
     * Adds text to the slide.
     * 
     * @param pos
     *            the position.
     * @param info
     *            the text properties.
     * @param text
     *            the text.
     * @throws IOException
     *             if an error occurs.
     */
    public void addText(Rectangle pos, TextInfo info, String text) throws IOException {

        // Instantiate snippet.
        Map<String, String> tags = new HashMap<String, String>();
        tags.put("id", m_IDGenerator.getUniqueId());
        tags.put("no", m_IDGenerator.getShapeNo());
        tags.put("x", String.valueOf(pos.x * PPTConstants.UNITS_PER_TWIP));
        tags.put("y", String.valueOf(pos.y * PPTConstants.UNITS_PER_TWIP));
        tags.put("width", String.valueOf(pos.width * PPTConstants.UNITS_PER_TWIP));
        tags.put("height", String.valueOf(pos.height * PPTConstants.UNITS_PER_TWIP));
        // Degrees are converted to 1/60000ths of a degree. For example, 45 becomes 2700000.
        tags.put("rotation", String.valueOf(info.rotation * PPTConstants.UNITS_PER_DEGREE));
        Element sp = SNIPPET_TEXT.getElement(tags);

        // Locate text body element.
        Element txBody = sp.getChild("txBody", Build.NS_P);

        // Add text paragraph.
        txBody.addContent(para(info, text));

        // Add shape to document.
        m_ShapeTree.addContent(sp);
    }

    /**
     * Add an image as a shape to the slide.
     * 
     * @param pos
     *            the position.
     * @param image
     *            the buffered image.
     * @throws IOException
     *             if an error occurs.
     */
    public String addImage(Rectangle pos, BufferedImage image) throws IOException {

        // Generate the media part and save it as a part of the slide.
        String file = "image" + m_IDGenerator.getShapeNo() + ".png";
        String path = "/ppt/media/" + file;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "PNG", out);
        m_SubParts.add(new BinaryPart(path, "PNG", out.toByteArray()));

        // Create a part relationship.
        path = "../media/" + file;
        // The relationship ID returned here ties the picture snippet to the media part.
        String relId = addRelationship(new Relationship(PPTConstants.TYPE_IMAGE, path));

        // Clone the picture snippet template.
        Map<String, String> tags = new HashMap<String, String>();
        tags.put("id", m_IDGenerator.getUniqueId());
        tags.put("no", m_IDGenerator.getShapeNo());
        tags.put("relId", relId); // Insert relationship identifier.
        tags.put("x", String.valueOf(pos.x * PPTConstants.UNITS_PER_TWIP));
        tags.put("y", String.valueOf(pos.y * PPTConstants.UNITS_PER_TWIP));
        tags.put("width", String.valueOf(pos.width * PPTConstants.UNITS_PER_TWIP));
        tags.put("height", String.valueOf(pos.height * PPTConstants.UNITS_PER_TWIP));

        // Instantiate snippet.
        Element sp = SNIPPET_PIC.getElement(tags);

        // Add shape to document
        m_ShapeTree.addContent(sp);

        // Returns the slide-relative target, such as "../media/image101.png". Other slides can
        // pass it to addImage(Rectangle, String) to reuse the same media part.
        return path;
    }

    /**
     * Add an image as a shape to the slide.
     * 
     * @param pos
     *            the position.
     * @param target
     *            the relative URI of the picture.
     * @throws IOException
     *             if an error occurs.
     */
    public String addImage(Rectangle pos, String target) throws IOException {

        // Create a part relationship.
        String relId = addRelationship(new Relationship(PPTConstants.TYPE_IMAGE, target));

        // Clone the picture snippet template.
        Map<String, String> tags = new HashMap<String, String>();
        tags.put("id", m_IDGenerator.getUniqueId());
        tags.put("no", m_IDGenerator.getShapeNo());
        tags.put("relId", relId); // Insert relationship identifier.
        tags.put("x", String.valueOf(pos.x * PPTConstants.UNITS_PER_TWIP));
        tags.put("y", String.valueOf(pos.y * PPTConstants.UNITS_PER_TWIP));
        tags.put("width", String.valueOf(pos.width * PPTConstants.UNITS_PER_TWIP));
        tags.put("height", String.valueOf(pos.height * PPTConstants.UNITS_PER_TWIP));

        // Instantiate snippet.
        Element sp = SNIPPET_PIC.getElement(tags);

        // Add shape to document
        m_ShapeTree.addContent(sp);

        return target;
    }

    /**
     * Returns a paragraph with text and text properties.
     * 
     * @param info
     *            the text properties.
     * @param text
     *            the text.
     */
    public Element para(TextInfo info, String text) {

        Element p = Build.a("p");
        Element pPr = Build.a("pPr");
        Element r = Build.a("r");
        Element rPr = Build.a("rPr");
        Element solidFill = solidFill(info.fontColor);
        Element latin = Build.a("latin");
        Element t = Build.a("t");

        // Configure paragraph and run properties.
        pPr.setAttribute("algn", info.alignment);
        rPr.setAttribute("lang", "en-US");
        // The sz value is fontSize * 5. For example, 20 becomes 100.
        rPr.setAttribute("sz", String.valueOf(info.fontSize * 5));
        if (info.bold) {
            rPr.setAttribute("b", "1");
        }
        if (info.italic) {
            rPr.setAttribute("i", "1");
        }
        if (info.underline) {
            rPr.setAttribute("u", "sng");
        }
        latin.setAttribute("typeface", info.fontName);
        latin.setAttribute("pitchFamily", "18");
        latin.setAttribute("charset", "0");

        // Insert text.
        t.setText(text);

        // Build paragraph.
        p.addContent(pPr);
        p.addContent(r);
        r.addContent(rPr);
        rPr.addContent(solidFill);
        rPr.addContent(latin);
        r.addContent(t);

        return p;
    }

    /**
     * Returns a solid fill element for a color.
     * 
     * @param color
     *            the color.
     */
    protected Element solidFill(Color color) {
        Element solidFill = Build.a("solidFill");
        Element srgbClr = Build.a("srgbClr", "val", ColorUtil.srgbClr(color));
        // An alpha child is written only for non-opaque colors. Opaque colors omit it.
        if (color.getAlpha() < 255) {
            Element alpha = Build.a("alpha", "val", ColorUtil.alpha(color));
            srgbClr.addContent(alpha);
        }
        solidFill.addContent(srgbClr);

        return solidFill;
    }

    // Build extension points for the document type.
    protected void buildExtensionPoints() throws IOException {

        // Throws IOException if the slide template lacks the shape tree. All shapes are appended
        // to this element.
        m_ShapeTree = getElement(m_Document.getRootElement(), "/p:sld/p:cSld/p:spTree");
    }

    // Instance data members.
    private final List<Part> m_SubParts = new ArrayList<Part>();
    private final IDGenerator m_IDGenerator;
    private Element m_ShapeTree; // <p:cSld><p:spTree>

    // Static data members.
    private static Snippet SNIPPET_RECT;
    private static Snippet SNIPPET_TEXT;
    private static Snippet SNIPPET_PIC;
    static {
        // The snippets are loaded once per class and shared by all slides. On a load failure the
        // trace is printed and the class still loads.
        try {
            SNIPPET_RECT = new Snippet(RECT);
            SNIPPET_TEXT = new Snippet(TEXT);
            SNIPPET_PIC = new Snippet(PIC);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
