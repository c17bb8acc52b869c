/*
 * Saves a Package as a zip, writing the root relationships part first and then each part followed
 * by its own relationships part, if it has one.
 */
package com.alvator.opc;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 *  ZipWriter is a static class with methods for saving a Package
 *  to a normal Zip file.
 */
public class ZipWriter {

    public static void write(Package p, File file) throws IOException {
        File parent = file.getParentFile();
        // Missing parent directories are created; a relative file with no parent skips this step.
        if (parent != null) {
            parent.mkdirs();
        }
        OutputStream os = new BufferedOutputStream(new FileOutputStream(file));
        try {
            write(p, os);
        } finally {
            os.close();
        }
    }

    public static void write(Package p, OutputStream os) throws IOException {
        ZipOutputStream zout = new ZipOutputStream(os);
        write(zout, p.getRelationships());
        for (Part part : p.getParts()) {
            write(zout, part);
            RelationshipsPart relPart = part.getRelationships();
            if (relPart != null) {
                write(zout, relPart);
            }
        }
        zout.flush();
        // Closing the zip stream also closes os, so a caller that passes its own stream cannot
        // write to it afterwards.
        zout.close();
    }

    private static void write(ZipOutputStream zout, Part part) throws IOException {
        // Zip entry names drop the part name's leading slash, so /_rels/.rels becomes _rels/.rels.
        String partName = part.getName().substring(1);
        ZipEntry e = new ZipEntry(partName);
        zout.putNextEntry(e);
        part.write(zout);
        zout.closeEntry();
    }

}
