/*
 * Loads a zip into a Package in two passes. readRaw stores every file entry as an untyped byte
 * part whose name gets a leading slash. resolveContentTypes then parses [Content_Types].xml and
 * rebuilds the package, parsing XML content into XMLPart or RelationshipsPart objects. Finally it
 * attaches each relationships part to the part it describes, or to the package for /_rels/.rels.
 */
package com.alvator.opc;

import com.alvator.jdom.Document;
import com.alvator.jdom.JDOMException;
import com.alvator.jdom.input.SAXBuilder;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 *  ZipReader is a static class with methods for reading OPC format
 *  files from zip files.
 */
public class ZipReader {

    /**
     *  Convert an incoming zipfile into a Package
     */
    public static Package read(File file) throws IOException {
        // The file stream is closed when readRaw closes its ZipInputStream.
        return read(new BufferedInputStream(new FileInputStream(file)));
    }

    /**
     * Convert an incoming buffered InputStream (of a zipfile) into a Package.
     */
    public static Package read(InputStream is) throws IOException {
        Package p = readRaw(is);
        return resolveContentTypes(p);
    }

    /**
     *  readRaw is a helper function that iterates over a Zipfile
     *  adding every file entry as a binary part.
     */
    public static Package readRaw(InputStream is) throws IOException {
        Package p = new Package();
        ZipInputStream zin = new ZipInputStream(is);
        try {
        for (;;) {
            ZipEntry ze = zin.getNextEntry();
            if (ze == null) break;
            // Directory entries carry no data and produce no part.
            if (ze.isDirectory()) continue;
            String name = ze.getName();
            byte[] data = OPCUtil.loadBytes(zin);
            // Zip entry names are relative, so a slash is prepended to form the part name. Every
            // part starts as application/octet-stream so that resolveContentTypes can tell it
            // still needs typing.
            p.addPart(new BinaryPart("/" + name, "application/octet-stream", data));
        };
        } finally {
            zin.close();
        }
        return p;
    }

    /**
     *  resolveContentTypes amalgamates all the binaryParts in a package
     *  into richly typed parts (relationships, xml docs) using the information
     *  obtained from the ContentTypes part
     */
    public static Package resolveContentTypes(Package p) throws IOException {
        // Convert binary parts to typed parts

        Part contentTypePart = p.getPart(ContentTypes.PART_NAME);
        // With no content types part, or one that is already typed, the package is returned
        // unchanged; instanceof is false for null.
        if (! (contentTypePart instanceof BinaryPart)) {
            return p;
        }

        Package p2 = new Package();
        List<RelationshipsPart> relParts = new ArrayList<RelationshipsPart>();
        SAXBuilder builder = new SAXBuilder();
        builder.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        try {
            InputStream is = ((BinaryPart)contentTypePart).getByteStream();
            // The content types part is parsed and added first, so it leads the rebuilt package's
            // order.
            ContentTypes contentTypes = new ContentTypes(builder.build(is));
            p2.addPart(contentTypes);

            for (Part part : p.getParts()) {
                String cType = part.getContentType();
                if ("application/octet-stream".equals(cType)) {
                    // The raw content types part is dropped, because its parsed form was already
                    // added.
                    if (part == contentTypePart) {
                        // skip already converted contentTypePart
                    } else {
                        String name = part.getName();
                        // The real type comes from the Override or Default entries; names that are
                        // not listed stay application/octet-stream.
                        cType = contentTypes.getContentType(name);
                        if (cType.equals(RelationshipsPart.CONTENT_TYPE)) {
                            RelationshipsPart relPart = new RelationshipsPart(name);
                            is = ((BinaryPart)part).getByteStream();
                            relPart.setDocument(builder.build(is));
                            // Relationships parts are collected rather than added as parts,
                            // because ZipWriter writes each one right after its owner.
                            relParts.add(relPart);
                        } else if (cType.endsWith("xml")) {
                            XMLPart xmlPart = new XMLPart(name, cType);
                            is = ((BinaryPart)part).getByteStream();
                            xmlPart.setDocument(builder.build(is));
                            p2.addPart(xmlPart);
                        } else {
                            p2.addPart(part);
                        }
                    }
                } else {
                    p2.addPart(part);
                }
            }

            // Attaching runs after the loop because the owning part must already be in p2, and
            // parts arrive in zip order.
            for (RelationshipsPart relPart : relParts) {
                setRelationships(p2, relPart);
            }

            return p2;
        } catch (JDOMException e) {
            IOException err = new IOException("Error reading contentTypes");
            err.initCause(e);
            throw err;
        }
    }

    private static void setRelationships(Package p, RelationshipsPart relPart) {
        // Find the associated part based on the relationships part name
        String relTarget = relPart.getName();
        if (!relTarget.endsWith(".rels")) {
            throw new IllegalStateException("Name must end with .rels: " + relTarget);
        }
        // The package-level relationships replace the default empty root relationships part.
        if (relTarget.equals("/_rels/.rels")) {
            p.setRelationships(relPart);
        } else {
            // Drops the _rels folder and the .rels suffix. "/ppt/slides/_rels/slide1.xml.rels"
            // becomes "/ppt/slides/_rels/slide1.xml", which splits into "", ppt, slides, _rels,
            // slide1.xml; skipping index 3 rebuilds "/ppt/slides/slide1.xml".
            relTarget = relTarget.substring(0, relTarget.length() - 5);       // strip the .rels
            String[] parts = relTarget.split("/");
            StringBuilder buf = new StringBuilder();
            for (int i = 0; i < parts.length; i++) {
                if (i == parts.length-2) continue;
                buf.append(parts[i]);
                if (i < parts.length-1) buf.append('/');
            }
            Part part = p.getPart(buf.toString());
            // If no part has the derived name, getPart returns null and this line throws
            // NullPointerException.
            part.setRelationships(relPart);
        }
    }

    public static class FileFormatException extends IOException {
        public FileFormatException() {
            super("This file is not an Open Packaging Convention file (eg. DOCX, XLSX, PPTX)");
        }
        public FileFormatException(String msg) {
            super(msg);
        }

        public String toString() {
            return "File format error";
        }
    }
}
