/*
 * Adds binary parts to the package beside the main document part and links each one from that
 * part's relationships, returning the string addRelationship yields. Each add method probes
 * numbered part names from 1 upward until one is free in the package, stores the bytes under that
 * name, then registers a relationship whose target is relative to the word folder. The constructor
 * looks up the relationships once, so a part at /word/document.xml must exist when it runs.
 */
package com.alvator.opc.docprocessor;

import com.alvator.opc.BinaryPart;
import com.alvator.opc.Relationship;
import com.alvator.opc.RelationshipsPart;
import com.alvator.opc.XMLPart;

public class MediaHandler {

    public static final String IMAGE_TYPE =
            "http://schemas.openxmlformats.org/officeDocument/2006/relationships/image";

    public static final String CHUNK_TYPE =
            "http://schemas.openxmlformats.org/officeDocument/2006/relationships/aFChunk";

    private final com.alvator.opc.Package m_Package;
    private final RelationshipsPart m_Relationships;

    public MediaHandler(Processor processor) {
        m_Package = processor.getPackage();
        m_Relationships =
                ((XMLPart) m_Package.getPart("/word/document.xml")).getRelationships();
    }

    /**
     * The part name always ends in .png whatever contentType says; for example, if image1.png and
     * image2.png exist, idx ends at 3, giving part /word/media/image3.png and target
     * media/image3.png.
     */
    public String addMedia(String contentType, byte[] contents) {
        int idx = 0;
        do {
            ++idx;
        } while (m_Package.getPart(name(idx)) != null);
        BinaryPart part = new BinaryPart(name(idx), contentType, contents);
        m_Package.addPart(part);
        return m_Relationships.addRelationship(new Relationship(IMAGE_TYPE, relativeName(idx)));
    }

    /**
     * Probes its own html sequence, so html and image numbering never collide; the part is typed
     * text/html and linked with CHUNK_TYPE instead of IMAGE_TYPE.
     */
    public String addHtml(byte[] contents) {
        int idx = 0;
        do {
            ++idx;
        } while (m_Package.getPart(htmlName(idx)) != null);
        BinaryPart part = new BinaryPart(htmlName(idx), "text/html", contents);
        m_Package.addPart(part);
        return m_Relationships.addRelationship(new Relationship(CHUNK_TYPE, htmlRelativeName(idx)));
    }

    private String name(int idx) {
        return "/word/media/image" + idx + ".png";
    }

    private String htmlName(int idx) {
        return "/word/media/html" + idx + ".html";
    }

    /**
     * Targets drop the /word/ prefix because relationship targets resolve against the folder of
     * the document part that owns them.
     */
    private String relativeName(int idx) {
        return "media/image" + idx + ".png";
    }

    private String htmlRelativeName(int idx) {
        return "media/html" + idx + ".html";
    }
}
