/*
 * A stand-in for the finishing step the DOCX processor hands to Aspose.Words (a commercial library
 * that is not served). It writes the rendered package as DOCX; where PDF is asked for it writes the
 * text of the document's paragraphs, one after another, on A4 pages with PDFBox. Aspose's image
 * resizing and string replacements (Config) are not done.
 */
package ambience.docxengine.aspose;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;

import com.alvator.arch.MimeTypes;
import com.alvator.jdom.Element;
import com.alvator.jdom.filter.ElementFilter;
import com.alvator.opc.Package;
import com.alvator.opc.XMLPart;
import com.alvator.opc.ZipWriter;
import com.alvator.opc.docprocessor.Config;
import com.alvator.opc.docprocessor.Processor;
import com.alvator.opc.docprocessor.ResourceLoader;

public class AsposeExtensions
{
    public static void run(ResourceLoader resourceLoader, Config config, Package pkg,
                           Map<String,String> parameters, OutputStream os) throws IOException
    {
        String mimeType = parameters.getOrDefault("mimeType", MimeTypes.DOCX().value());
        if (MimeTypes.PDF().value().equals(mimeType))
            writePDF(paragraphs(pkg), os);
        else
            ZipWriter.write(pkg, os);
    }

    /** The text of each paragraph of the main document, in order. */
    static List<String> paragraphs(Package pkg)
    {
        List<String> result = new ArrayList<String>();
        XMLPart document = (XMLPart) pkg.getPart("/word/document.xml");
        Iterator<?> ps = document.getDocument().getRootElement().getDescendants(new ElementFilter("p", Processor.NS_W));
        while (ps.hasNext())
        {
            StringBuilder text = new StringBuilder();
            Iterator<?> ts = ((Element) ps.next()).getDescendants(new ElementFilter("t", Processor.NS_W));
            while (ts.hasNext())
                text.append(((Element) ts.next()).getText());
            result.add(text.toString());
        }
        return result;
    }

    static void writePDF(List<String> paragraphs, OutputStream os) throws IOException
    {
        PDType1Font font = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
        float size = 11, leading = 14, margin = 56;
        PDRectangle a4 = PDRectangle.A4;
        float width = a4.getWidth() - 2 * margin;
        try (PDDocument pdf = new PDDocument())
        {
            PDPageContentStream cs = null;
            float y = 0;
            for (String paragraph : paragraphs)
            {
                for (String line : wrap(font, size, width, encodable(font, paragraph)))
                {
                    if (cs == null || y < margin)
                    {
                        if (cs != null)
                            cs.close();
                        PDPage page = new PDPage(a4);
                        pdf.addPage(page);
                        cs = new PDPageContentStream(pdf, page);
                        y = a4.getHeight() - margin;
                    }
                    cs.beginText();
                    cs.setFont(font, size);
                    cs.newLineAtOffset(margin, y);
                    cs.showText(line);
                    cs.endText();
                    y -= leading;
                }
            }
            if (cs == null)
                pdf.addPage(new PDPage(a4));
            else
                cs.close();
            pdf.save(os);
        }
    }

    /** The words of the text in lines no wider than width; an empty text is one empty line. */
    static List<String> wrap(PDType1Font font, float size, float width, String text) throws IOException
    {
        List<String> lines = new ArrayList<String>();
        StringBuilder line = new StringBuilder();
        for (String word : text.split("\\s+"))
        {
            String candidate = line.length() == 0 ? word : line + " " + word;
            if (line.length() > 0 && font.getStringWidth(candidate) / 1000 * size > width)
            {
                lines.add(line.toString());
                line = new StringBuilder(word);
            }
            else
                line = new StringBuilder(candidate);
        }
        lines.add(line.toString());
        return lines;
    }

    /** The text with each character the font can't write replaced by '?'. */
    static String encodable(PDType1Font font, String text)
    {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.length(); i++)
        {
            String ch = text.substring(i, i + 1);
            try { font.encode(ch); sb.append(ch); }
            catch (Exception e) { sb.append('?'); }
        }
        return sb.toString();
    }
}
