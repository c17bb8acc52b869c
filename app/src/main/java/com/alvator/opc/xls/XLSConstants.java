/*
 * Relationship type URIs (TYPE_*) and part content types (CTYPE_*) used by the spreadsheet package
 * classes. As interface fields, they are implicitly public, static and final.
 */
package com.alvator.opc.xls;

public interface XLSConstants {

    /**
     * Workbook.output attaches TYPE_APP, TYPE_CORE and TYPE_OFFICE_DOCUMENT to the package's own
     * relationships, while the worksheet, shared strings and styles types go on the workbook
     * part's relationships.
     */
    static final String TYPE_APP = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/extended-properties";
    static final String TYPE_CORE = "http://schemas.openxmlformats.org/package/2006/relationships/metadata/core-properties";
    static final String TYPE_DRAWING = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/drawing";
    static final String TYPE_IMAGE = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/image";
    static final String TYPE_OFFICE_DOCUMENT = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/officeDocument";
    static final String TYPE_SHARED_STRINGS = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/sharedStrings";
    static final String TYPE_SHEET = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/worksheet";
    static final String TYPE_STYLES = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/styles";

    static final String CTYPE_APP = "application/vnd.openxmlformats-officedocument.extended-properties+xml";
    static final String CTYPE_CORE = "application/vnd.openxmlformats-package.core-properties+xml";
    /**
     * Holds the same string as Styles.CONTENT_TYPE.
     */
    static final String CTYPE_STYLES = "application/vnd.openxmlformats-officedocument.spreadsheetml.styles+xml";
    static final String CTYPE_THEME = "application/vnd.openxmlformats-officedocument.theme+xml";
}
