package com.alvator.opc.ppt;

import com.alvator.jdom.Element;
import com.alvator.opc.Build;
import com.alvator.opc.Part;
import com.alvator.opc.Relationship;
import com.alvator.opc.ResourcePart;
import com.alvator.opc.util.XMLUtil;

import java.awt.Dimension;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The main PowerPoint document component.
 */
public class Presentation extends ExtendedXMLPart {

    /** Content type for a presentation document */
    public static final String CONTENT_TYPE =
            "application/vnd.openxmlformats-officedocument.presentationml.presentation.main+xml";

    // Constants.
    private static final String PRESENTATION = "com/alvator/opc/ppt/parts/presentation.xml";
    private static final String PRESENTATION_RELS = "com/alvator/opc/ppt/parts/presentation.xml.rels";

    /**
     * Create a Presentation part with the specified name.
     * 
     * @param name
     *            the part name.
     * @param slideSize
     *            the page size.
     * @throws IOException
     *             if the blank presentation resource cannot be loaded.
     */
    public Presentation(String name, Dimension slideSize) throws IOException {

        // Field initializers run right after this call and before the steps below. That is why
        // m_SubParts already exists when buildResources runs.
        super(name, CONTENT_TYPE);

        // Load presentation.xml.
        setDocument(XMLUtil.loadResource(PRESENTATION));

        // Build dynamic document elements.
        buildExtensionPoints();
        // This must follow buildExtensionPoints, which sets m_SlideSize. Before that the field is
        // null.
        setSlideSize(slideSize);

        // Build resources.
        buildResources();

        // Create relationships for the presentation.
        buildRelationships();
    }

    /**
     * Returns the ID generator.
     */
    public IDGenerator getIDGenerator() {
        // A shared generator, so shape IDs from different slides of this presentation do not
        // collide.
        return m_IDGenerator;
    }

    /**
     * Returns the collection of subordinate parts.
     */
    public List<Part> getSubParts() {

        return Collections.unmodifiableList(m_SubParts);
    }

    /**
     * Adds a slide to the presentation.
     * 
     * @param slide
     *            the slide.
     */
    public void addSlide(Slide slide) {

        // Create a new <p:sldId>.
        int slideId = m_Slides.getContentSize() + 0x100;
        // The first slide gets 256 (0x100), and each added slide gets one more than the previous.
        // This assumes the template's sldIdLst starts empty.
        Element sldId = Build.p("sldId", "id", String.valueOf(slideId));
        String path = slide.getName();
        // Relationship targets are relative to /ppt/, so "/ppt/slides/slide1.xml" becomes
        // "slides/slide1.xml".
        if (path.startsWith("/ppt/")) {
            path = path.substring("/ppt/".length());
        }
        // This r-namespace "id" holds the relationship ID. It is a different attribute from the
        // plain numeric "id" set above.
        sldId.setAttribute(
                "id",
                addRelationship(new Relationship(PPTConstants.TYPE_SLIDE, path)),
                Build.NS_R2);
        m_Slides.addContent(sldId);

        // Save the slide in the subordinate parts.
        m_SubParts.add(slide);
        // Copies the slide's sub-parts as they are now. Images added to the slide after this call
        // are not included, so add the slide only once its content is complete.
        m_SubParts.addAll(slide.getSubParts());
    }

    // Set the slide size.
    protected void setSlideSize(Dimension dims) {
        // Values are written as given, with no unit conversion. The caller must supply EMUs.
        m_SlideSize.setAttribute("cx", String.valueOf(dims.width));
        m_SlideSize.setAttribute("cy", String.valueOf(dims.height));
    }

    // Build extension points for the document type.
    protected void buildExtensionPoints() throws IOException {

        Element document = m_Document.getRootElement();
        // Throws IOException if the template lacks either element.
        m_Slides = getElement(document, "/p:presentation/p:sldIdLst");
        m_SlideSize = getElement(document, "/p:presentation/p:sldSz");

    }

    // Build resource parts.
    protected void buildResources() {

        // Create slide masters.
        m_SubParts.add(new ResourcePart(
                "/ppt/slideMasters/slideMaster1.xml",
                PPTConstants.CTYPE_SLIDE_MASTER,
                "com/alvator/opc/ppt/parts/slideMasters/slideMaster1.xml"));
        m_SubParts.add(new ResourcePart(
                "/ppt/slideMasters/_rels/slideMaster1.xml.rels",
                PPTConstants.CTYPE_XML,
                "com/alvator/opc/ppt/parts/slideMasters/slideMaster1.xml.rels"));

        // Create slide layouts.
        for (int index = 1; index <= 11; index++) {
            String filename = "slideLayout" + String.valueOf(index) + ".xml";
            m_SubParts.add(new ResourcePart(
                    "/ppt/slideLayouts/" + filename,
                    PPTConstants.CTYPE_SLIDE_LAYOUT,
                    "com/alvator/opc/ppt/parts/slideLayouts/" + filename));
            m_SubParts.add(new ResourcePart(
                    "/ppt/slideLayouts/_rels/" + filename + ".rels",
                    PPTConstants.CTYPE_XML,
                    "com/alvator/opc/ppt/parts/slideLayouts/" + filename + ".rels"));
        }

        // Create other resources
        m_SubParts.add(new ResourcePart("/ppt/theme/theme1.xml", PPTConstants.CTYPE_THEME,
                "com/alvator/opc/ppt/parts/theme/theme1.xml"));

        m_SubParts.add(new ResourcePart("/docProps/app.xml", PPTConstants.CTYPE_APP,
                "com/alvator/opc/ppt/parts/docProps/app.xml"));
        m_SubParts.add(new ResourcePart("/docProps/core.xml", PPTConstants.CTYPE_CORE,
                "com/alvator/opc/ppt/parts/docProps/core.xml"));
        m_SubParts.add(new ResourcePart("/docProps/thumbnail.wmf", PPTConstants.CTYPE_WMF,
                "com/alvator/opc/ppt/parts/docProps/thumbnail.wmf"));
        m_SubParts.add(new ResourcePart("/ppt/presProps.xml", PPTConstants.CTYPE_PRES_PROPS,
                "com/alvator/opc/ppt/parts/presProps.xml"));
        m_SubParts.add(new ResourcePart("/ppt/tableStyles.xml", PPTConstants.CTYPE_TABLE_STYLES,
                "com/alvator/opc/ppt/parts/tableStyles.xml"));
        m_SubParts.add(new ResourcePart("/ppt/viewProps.xml", PPTConstants.CTYPE_VIEW_PROPS,
                "com/alvator/opc/ppt/parts/viewProps.xml"));
    }

    // Build relationships for the presentation.
    private void buildRelationships() throws IOException {

        // Relationships must be initialised before the template's rels are loaded into them.
        initRelationships();
        final InputStream resource = Thread.currentThread().getContextClassLoader()
                .getResourceAsStream(PRESENTATION_RELS);
        m_Relationships.loadRelationships(resource);
    }

    // Instance data members.
    private final List<Part> m_SubParts = new ArrayList<Part>();
    private final IDGenerator m_IDGenerator = new IDGenerator();
    private Element m_Slides; // <p:presentation><p:sldIdLst>
    private Element m_SlideSize; // <p:presentation><p:sldSz>
}
