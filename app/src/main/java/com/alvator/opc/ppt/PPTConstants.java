/*
 * Relationship type URIs, part content types and measurement factors for building a PresentationML
 * package. Presentation and Slide pass these when adding relationships and resource parts, and
 * Slide multiplies twip positions and degree angles by the unit factors to get the integer units
 * written into the XML.
 */
package com.alvator.opc.ppt;

/**
 * PowerPoint constants.
 */
public interface PPTConstants {

    // Relationship types.
    public static final String TYPE_APP = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/extended-properties";
    public static final String TYPE_CORE = "http://schemas.openxmlformats.org/package/2006/relationships/metadata/core-properties";
    /**
     * Slide.addImage relates each picture, whether embedded as PNG or given by target path, with
     * this type.
     */
    public static final String TYPE_IMAGE = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/image";
    public static final String TYPE_OFFICE_DOCUMENT = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/officeDocument";
    public static final String TYPE_PRES_PROPS = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/presProps";
    /**
     * Presentation.addSlide relates each slide with this type and stores the returned relationship
     * ID as the r:id of its new p:sldId.
     */
    public static final String TYPE_SLIDE = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/slide";
    /**
     * Each Slide constructor relates the slide to slideLayout7.xml with this type.
     */
    public static final String TYPE_SLIDE_LAYOUT = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/slideLayout";
    public static final String TYPE_SLIDE_MASTER = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/slideMaster";
    public static final String TYPE_TABLE_STYLES = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/tableStyles";
    public static final String TYPE_THEME = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/theme";
    public static final String TYPE_VIEW_PROPS = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/viewProps";
    public static final String TYPE_WMF = "http://schemas.openxmlformats.org/package/2006/relationships/metadata/thumbnail";

    // Content types.
    public static final String CTYPE_APP = "application/vnd.openxmlformats-officedocument.extended-properties+xml";
    public static final String CTYPE_CORE = "application/vnd.openxmlformats-package.core-properties+xml";
    public static final String CTYPE_PRES_PROPS = "application/vnd.openxmlformats-officedocument.presentationml.presProps+xml";
    public static final String CTYPE_SLIDE_LAYOUT = "application/vnd.openxmlformats-officedocument.presentationml.slideLayout+xml";
    public static final String CTYPE_SLIDE_MASTER = "application/vnd.openxmlformats-officedocument.presentationml.slideMaster+xml";
    public static final String CTYPE_TABLE_STYLES = "application/vnd.openxmlformats-officedocument.presentationml.tableStyles+xml";
    public static final String CTYPE_THEME = "application/vnd.openxmlformats-officedocument.theme+xml";
    public static final String CTYPE_VIEW_PROPS = "application/vnd.openxmlformats-officedocument.presentationml.viewProps+xml";
    public static final String CTYPE_WMF = "image/x-wmf";
    /**
     * Presentation gives this content type to the slide master and slide layout .rels resource
     * parts.
     */
    public static final String CTYPE_XML = "text/xml";

    // Units of measurement.
    public static final long UNITS_PER_INCH = 914400;
    /**
     * 914400 units per inch divided by 1440 twips per inch; a 100-twip x offset becomes 63500.
     */
    public static final long UNITS_PER_TWIP = 635;
    /**
     * 914400 units per inch divided by 72 points per inch.
     */
    public static final long UNITS_PER_POINT = 12700;
    public static final long UNITS_PER_CM = 360000;
    /**
     * Slide multiplies TextInfo.rotation by this, so 90 degrees becomes 5400000.
     */
    public static final long UNITS_PER_DEGREE = 60000;
}
