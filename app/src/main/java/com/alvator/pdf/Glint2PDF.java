/*
 * Converts a Glint stream into a PDF. The command-line entry checks its arguments, the file
 * overload opens and closes the streams, and the stream overload does the work. EyeReader supplies
 * the page count and page setups, and the PDF page size comes from page 1. Each page is drawn by
 * wrapping the PDF content byte in an ElxPdfGraphics2D and then a GlintGraphics2D, loading
 * resources into it and replaying that page. Page sizes arrive in twentieths of a point and are
 * divided by 20.
 */
package com.alvator.pdf;

import com.alvator.glint.EyeReader;
import com.alvator.glint.IEye;
import com.alvator.glint.g2d.GlintGraphics2D;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.DefaultFontMapper;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Converts a file in Glint format to PDF. This class only has static methods and
 * cannot be instantiated. 
 */
public class Glint2PDF 
{
    // Cannot be instantiated

    private Glint2PDF() {}

    /**
     * Exits with status -1 if there are not exactly two arguments or if the input file does not
     * exist.
     */
    public static void main(String[] args) throws Exception
    {
        // Check args and convert

        if (args.length != 2) {
            System.out.println("Usage: Glint2PDF file.glint file.pdf");
            System.exit(-1);
        }

        File glint = new File(args[0]);
        if (!glint.exists()) {
            System.err.println("Glint file "+args[0]+" not found");
            System.exit(-1);
        }

        convert(glint, new File(args[1]));
    }

    /**
     * Converts from Glint to PDF. Closes the files after processing.
     */

    public static void convert(File glintFile, File pdfFile) throws IOException
    {
        // Both streams start as null so the finally block closes only those that were opened; if
        // the output cannot be opened, the input is still closed. Close errors are ignored so they
        // cannot replace an exception from the conversion.
        FileInputStream fin = null;
        FileOutputStream fout = null;

        try {
            fin = new FileInputStream(glintFile);
            fout = new FileOutputStream(pdfFile);
            convert(fin, fout);
        }
        finally {
            if (fin != null) {
                try { fin.close(); } catch (IOException ex) {}
            }
            if (fout != null) {
                try { fout.close(); } catch (IOException ex) {}
            }
        }
    }

    /**
     * Converts an eye (in Glint format) and writes to a PDF stream.
     */

    public static void convert(InputStream gin, OutputStream out) throws IOException
    {
        EyeReader eye = new EyeReader(gin);

        int nPages = eye.getPageCount();
        IEye.PageSetup page = eye.getPageSetup(1);
        // Glint sizes are in twentieths of a point, e.g. a width of 11900 gives 595 points; the
        // cast truncates. Only page 1 sets the document's page size.
        Rectangle psize = new Rectangle((int)(page.width / 20f), (int)(page.height / 20f));

        // Create the PDF document

        Document doc = new Document(psize, 0f, 0f, 0f, 0f);

        try {
            // The writer must be bound to the document before open, and the creator is set before
            // open as well.
            PdfWriter writer = PdfWriter.getInstance(doc, out);
            doc.addCreator("Elixir Report");
            doc.open();

            for (int i = 1; i <= nPages; ++i) 
            {
                // Each page's own size is given to the graphics, while the PDF page keeps the size
                // taken from page 1.
                page = eye.getPageSetup(i);
                float width = page.width / 20f;
                float height = page.height / 20f;
                
                // The document opens on its first page, so a new page is needed only from page 2
                // on.
                if (i > 1) doc.newPage();
                
                PdfContentByte cb = writer.getDirectContent();
                // Saving here and restoring after dispose keeps one page's graphics state out of
                // the next; the matrix concatenated is the identity.
                cb.saveState();
                cb.concatCTM(1f, 0f, 0f, 1f, 0f, 0f);
                ElxPdfGraphics2D graphics = new ElxPdfGraphics2D(cb, width, height, new DefaultFontMapper(), false);
                GlintGraphics2D pGraphics = new GlintGraphics2D(graphics);
                // Resources are read into each page's fresh graphics before that page is replayed.
                eye.getResources(pGraphics);
                eye.getPage(i, pGraphics);
                // the page's graphics and saved state end with the page
                graphics.dispose();
                cb.restoreState();
            }
            writer.flush();
            doc.close();
        }
        catch (DocumentException de) {
            // DocumentException is rewrapped so callers handle only IOException; only its text is
            // kept, not the cause.
            throw new IOException("Document error: "+de);
        }
    }
}
