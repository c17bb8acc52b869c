/*
 * Draws one text element of a report either through Java2D calls on the context's Graphics2D or
 * directly through the iText PDF content stream. render picks the path: the direct PDF path is
 * used only when the context is a PDFRenderContext, the text is not rotated and the PDF render
 * details set "RenderTextAPI". The direct path either writes a single aligned line or lays the
 * text out in a ColumnText. That column layout can attach a clickable link field, and it can
 * reserve space for a page-count template that the context fills in later. Coordinates from the
 * element are divided by 20 before use, and the PDF path flips y, because PDF content coordinates
 * start at the bottom of the page.
 */
package com.alvator.report2.physical.pdf;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.arch.MimeTypes;
import com.alvator.arch.StringUtil;
import com.alvator.arch.util.StringStepper;
import com.alvator.graphics.TextAlignment;
import com.alvator.graphics.font.Font;
import com.alvator.pdf.ElxPdfGraphics2D;
import com.alvator.report2.font.FontUtil;
import com.alvator.report2.logical.model.LogicalElement;
import com.alvator.report2.logical.model.Text;
import com.alvator.report2.physical.GraphicalRenderContext;
import com.alvator.report2.physical.PhysicalRenderContext;
import com.alvator.report2.physical.renderer.IPhysicalRenderer;
import com.alvator.report2.raw.model.RenderDetails;
import com.alvator.ui.StandardColor;
import com.lowagie.text.Chunk;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.ColumnText;
import com.lowagie.text.pdf.FontSelector;
import com.lowagie.text.pdf.PdfAction;
import com.lowagie.text.pdf.PdfAnnotation;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfFormField;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.io.IOException;
import java.text.AttributedString;
import java.util.Random;

/**
 * Render a text item to the PDF context.
 */
public class TextRenderer2 implements IPhysicalRenderer {
    /**
     * Dispatches to renderSimpleG2D or renderPDFAPI; a rotated text always takes the Graphics2D
     * path, even in a PDF context with the API flag set.
     */
    public void render(PhysicalRenderContext context, LogicalElement element) {
        boolean apiRender = false;
        // Without PDF render details, apiRender stays false and the Graphics2D path is used.
        RenderDetails details = context.getRenderDetails(MimeTypes.PDF());
        if (details != null) {
            apiRender = details.isSet("RenderTextAPI");
        }
        Text text = (Text) element;

        // Determine rendering mode
        if (!(context instanceof PDFRenderContext)) {
            renderSimpleG2D(context, text);
        }
        else if (text.getOrientation() != 0 || !apiRender) {
            renderSimpleG2D(context, text);
        }
        else {
            renderPDFAPI((PDFRenderContext) context, text);
        }
    }

    private static final boolean AVOID_TEXTLAYOUT = true;

    /**
     * Draws the text in its box on the context's Graphics2D, rotated in steps of a quarter turn.
     * It then restores the translation and rotation it added and, in a PDF context, adds a link
     * action over the box.
     */
    private void renderSimpleG2D(PhysicalRenderContext context, Text text) {
        String str = context.substituteVariables(text.getText());
        // Variables are substituted first, so a template that expands to an empty string draws
        // nothing.
        if (StringUtil.isEmpty(str)) {
            return;
        }

        // Calculate the actual display boundary
        GraphicalRenderContext gc = (GraphicalRenderContext) context;
        float x0 = text.getLeft() / 20.0f;
        float y0 = text.getTop() / 20.0f;
        float w = text.getWidth() / 20.0f;
        float h = text.getHeight() / 20.0f;

        TextAlignment textAlign = TextAlignment.get(text.getTextAlign());

        Font font = FontUtil.getFont(text);
        Graphics2D g = (Graphics2D) gc.getGraphics();
        java.awt.Font awtFont = FontUtil.getAWTFont(font);
        g.setFont(awtFont);
        Color fontColor = StandardColor.lookup(text.getFontColor());
        // A NONE colour means invisible text, so nothing is drawn and no link is added; the font
        // was already set on g by this point.
        if (fontColor == StandardColor.NONE) {
            return;
        }
        g.setColor(fontColor);

        FontRenderContext fc = g.getFontRenderContext();

        // Use a TextLayout to deal with bold, italic, underline,
        // strike, text alignment
        AttributedString attribString = new AttributedString(str);
        attribString.addAttribute(TextAttribute.FONT, g.getFont());
        attribString.addAttribute(TextAttribute.FOREGROUND, g.getColor());
        if (text.isFontBold()) {
            attribString.addAttribute(TextAttribute.WEIGHT,
                                      TextAttribute.WEIGHT_BOLD);
        }
        if (text.isFontItalic()) {
            attribString.addAttribute(TextAttribute.POSTURE,
                                      TextAttribute.POSTURE_OBLIQUE);
        }
        if (text.isFontUnderline()) {
            attribString.addAttribute(TextAttribute.UNDERLINE,
                                      TextAttribute.UNDERLINE_ON);
        }
        if (text.isFontStrikethrough()) {
            attribString.addAttribute(TextAttribute.STRIKETHROUGH,
                                      TextAttribute.STRIKETHROUGH_ON);
        }
        // The layout supplies the advance width and ascent used for placement, and is the only
        // thing drawn for justified text.
        TextLayout tl = new TextLayout(attribString.getIterator(), fc);

        int angle = text.getOrientation();
        // Normalises any angle into 0..359, e.g. -90 becomes 270 and 450 becomes 90.
        while (angle < 0) {
            angle += 360;
        }
        while (angle >= 360) {
            angle -= 360;
        }
        float w2;
        // Each quarter-turn range moves the origin to the corner where the rotated text starts.
        // For 90..179 the origin is the top-right corner rotated a quarter turn clockwise, so the
        // line runs down the box and its available length w2 is the box height. Angles inside a
        // range snap to its start, so 45 draws like 0.
        if (angle < 90) {
            g.translate(x0, y0);
            w2 = w;
        }
        else if (angle < 180) {
            g.translate(x0 + w, y0);
            g.rotate(Math.PI / 2);
            w2 = h;
        }
        else if (angle < 270) {
            g.translate(x0 + w, y0 + h);
            g.rotate(Math.PI);
            w2 = w;
        }
        else {
            g.translate(x0, y0 + h);
            g.rotate(-Math.PI / 2);
            w2 = h;
        }

        if (textAlign == TextAlignment.LEFT ||
            textAlign == TextAlignment.RIGHT ||
            textAlign == TextAlignment.CENTER) {
            // Offsets the line within w2: with w2 = 100 and an advance of 40, RIGHT starts at 60
            // and CENTER at 30.
            float translate_x = 0.0f;
            float textwidth = tl.getAdvance();
            if (textAlign == TextAlignment.RIGHT) {
                translate_x = w2 - textwidth;
            }
            else if (textAlign == TextAlignment.CENTER) {
                translate_x = (w2 - textwidth) / 2;
            }
            // drawString takes a baseline, so moving down by the ascent puts the top of the glyphs
            // at the top of the box.
            float translate_y = tl.getAscent();
            g.drawString(str, translate_x, translate_y);
            // drawString draws the plain string, without the attributed underline or
            // strikethrough, so those lines are drawn by hand from the font's line metrics across
            // the measured advance.
            if (text.isFontUnderline() || text.isFontStrikethrough()) {
                LineMetrics lm = awtFont.getLineMetrics(str, fc);
                if (text.isFontUnderline()) {
                    float y = translate_y + lm.getUnderlineOffset();
                    float thickness = lm.getUnderlineThickness();
                    g.setStroke(new BasicStroke(thickness));
                    GeneralPath path = new GeneralPath();
                    path.moveTo(translate_x, y);
                    path.lineTo(translate_x + textwidth, y);
                    g.draw(path);
                }
                if (text.isFontStrikethrough()) {
                    float y = translate_y + lm.getStrikethroughOffset();
                    float thickness = lm.getStrikethroughThickness();
                    g.setStroke(new BasicStroke(thickness));
                    GeneralPath path = new GeneralPath();
                    path.moveTo(translate_x, y);
                    path.lineTo(translate_x + textwidth, y);
                    g.draw(path);
                }
            }
        }
        else if (textAlign == TextAlignment.JUSTIFY) {
            // Justification stretches the layout to fill w2; any alignment other than the four
            // handled here draws no text.
            TextLayout justified = tl.getJustifiedLayout(w2);
            justified.draw(g, 0, justified.getAscent());
        }

        // Undo for reuse
        if (angle < 90) {
            // Reverses the steps above in the opposite order (rotation first, then translation),
            // so that later elements drawn on the same Graphics2D start from the prior transform.
            g.translate(-x0, -y0);
        }
        else if (angle < 180) {
            g.rotate(-Math.PI / 2);
            g.translate(-x0 - w, -y0);
        }
        else if (angle < 270) {
            g.rotate(-Math.PI);
            g.translate(-x0 - w, -y0 - h);
        }
        else {
            g.rotate(Math.PI / 2);
            g.translate(-x0, -y0 - h);
        }

        // Add a link action over the text area
        String url = text.getURL();
        if (StringUtil.notEmpty(url) && context instanceof PDFRenderContext) {
            PDFRenderContext pdfContext = (PDFRenderContext) context;
            PdfContentByte cb = pdfContext.getDirectContent();
            PdfAction pdfAct = new PdfAction(url);
            // The link rectangle uses the unrotated box, passing its bottom-left and top-right
            // corners through the context's transform into PDF page coordinates.
            Point2D p1 = pdfContext.transform(x0, y0 + h);
            Point2D p2 = pdfContext.transform(x0 + w, y0);
            cb.setAction(pdfAct,
                    (float) p1.getX(), (float) p1.getY(),
                    (float) p2.getX(), (float) p2.getY());
        }
    }

    /**
     * When false, the single-line showTextAligned shortcut in renderPDFAPI is skipped and all text
     * goes through ColumnText.
     */
    public static boolean OPTIMIZED = true;

    /**
     * Writes the text straight into the PDF content stream. Plain single-line text uses
     * showTextAligned; anything needing styles, links, RTL, justification or a page-count
     * placeholder goes through a ColumnText built from getPhrase.
     */
    private void renderPDFAPI(PDFRenderContext pdfContext, Text text) {
        String str = pdfContext.substituteVariables(text.getText());
        if (StringUtil.isEmpty(str)) {
            return;
        }
        Color fontColor = StandardColor.lookup(text.getFontColor());
        if (fontColor == StandardColor.NONE) {
            return;
        }

        // Parse the string for special "${##}" handling
        PageNo pg = null;
        // Replaces a "${##N}" placeholder with N zeros and records where they start. For example,
        // "Page ${##3} of" gives idx 5 and width 3, and becomes "Page 000 of". An empty or
        // unparsable N keeps the default width of 4. Only the first placeholder is handled.
        if (pdfContext.useTemplatePageCount()) {
            int start = str.indexOf("${##");
            if (start >= 0) {
                pg = new PageNo();
                pg.idx = start;
                pg.width = 4;
                StringBuilder sb = new StringBuilder();
                sb.append(str.substring(0, pg.idx));
                str = str.substring(start + 4); // Skip ${##
                // Find '}'
                StringStepper stepper = new StringStepper(str);
                String digits = stepper.upTo('}');
                if (StringUtil.notEmpty(digits)) {
                    try {
                        pg.width = Integer.parseInt(digits);
                    }
                    catch (NumberFormatException ex) {
                        m_Log.warn("Can't parse page number width: " + digits);
                    }
                }
                for (int i = 0; i < pg.width; i++) {
                    sb.append('0');
                }
                // Get remainder
                stepper.advance();
                if (!stepper.atEnd()) {
                    sb.append(stepper.remainder());
                }
                str = sb.toString();
            }
        }

        // Use PDF specific content context
        PDFRenderContext pdf = pdfContext;
        int x0 = text.getLeft() / 20;
        int y0 = text.getTop() / 20;
        int w = text.getWidth() / 20;
        int h = text.getHeight() / 20;
        // The integer division truncates the box to whole units; the fast path below still uses
        // the unrounded element width for RIGHT and CENTER.
        Rectangle rect = new Rectangle(x0, y0, w, h);

        // Obtain the text alignment, font, and font size
        TextAlignment textAlign = TextAlignment.get(text.getTextAlign());
        Font font = FontUtil.getFont(text);
        java.awt.Font awtFont = FontUtil.getAWTFont(font);
        ElxPdfGraphics2D g = (ElxPdfGraphics2D) pdf.getGraphics();
        // The layout is only used here to detect right-to-left text and, below, for its ascent.
        TextLayout tl = new TextLayout(str, awtFont, g.getFontRenderContext());
        boolean isRTL = !tl.isLeftToRight();

        // Obtain transformation so that we know any translation
        AffineTransform transform = g.getTransform();
        // Only the translation part of the current graphics transform is applied; any scale or
        // rotation in it is ignored on this path.
        rect.x = (int) (rect.x + transform.getTranslateX());
        rect.y = (int) (rect.y + transform.getTranslateY());

        try {
            PdfContentByte cb = pdf.getDirectContent();
            // The save/restore pair keeps the fill colour and font set here from leaking into
            // later content.
            cb.saveState();
            BaseFont pdfFont = pdf.getFontMapper().awtToPdf(awtFont);
            boolean justified = (textAlign == TextAlignment.JUSTIFY);
            boolean unicodeMode = "UnicodeBigUnmarked".equals(
                                           pdfFont.getEncoding());
            boolean simpleText = !text.isFontStrikethrough() &&
                                 !text.isFontUnderline();
            // Bold or italic with a Unicode font goes through ColumnText
            if (unicodeMode) {
                if (text.isFontBold() || text.isFontItalic()) {
                    simpleText = false;
                }
            }
            boolean noURL = StringUtil.isEmpty(text.getURL());
            if (OPTIMIZED &&
                simpleText &&
                noURL &&
                !isRTL &&
                !justified &&
                pg == null) {
                float pageHeight = pdf.getPageHeight() / 20.0f;
                float x = rect.x;
                // Converts the top of the box to a PDF baseline: page height minus the top minus
                // the element's ascent, one unit lower still.
                float y = pageHeight - rect.y - text.getAscent() / 20.0f - 1.0f;
                cb.setFontAndSize(pdfFont, awtFont.getSize2D());
                cb.setColorFill(fontColor);
                if (textAlign == TextAlignment.LEFT) {
                    cb.beginText();
                    cb.showTextAligned(PdfContentByte.ALIGN_LEFT,
                                       str,
                                       x,
                                       y,
                                       0);
                    cb.endText();
                }
                else if (textAlign == TextAlignment.RIGHT) {
                    // The x passed for ALIGN_RIGHT is the right edge of the box, and for
                    // ALIGN_CENTER it is the middle (width / 40 is half of width / 20). A JUSTIFY
                    // alignment never reaches here, and any other alignment writes nothing.
                    x += text.getWidth() / 20.0f;
                    cb.beginText();
                    cb.showTextAligned(PdfContentByte.ALIGN_RIGHT,
                                       str,
                                       x,
                                       y,
                                       0);
                    cb.endText();
                }
                else if (textAlign == TextAlignment.CENTER) {
                    x += text.getWidth() / 40.0f;
                    cb.beginText();
                    cb.showTextAligned(PdfContentByte.ALIGN_CENTER,
                                       str,
                                       x,
                                       y,
                                       0);
                    cb.endText();
                }
            }
            else {
                com.lowagie.text.Font textFont = buildFont(pdf,
                                                           text,
                                                           pdfFont,
                                                           fontColor);
                ColumnText ct = new ColumnText(cb);

                // Determine text alignment
                int align = 0;
                // For right-to-left text LEFT and RIGHT swap, so the alignment requested for the
                // element's reading direction still lands on the same visual edge.
                if (textAlign == TextAlignment.LEFT) {
                    if (!isRTL) {
                        align = Element.ALIGN_LEFT;
                    }
                    else {
                        align = Element.ALIGN_RIGHT;
                    }
                }
                else if (textAlign == TextAlignment.RIGHT) {
                    if (!isRTL) {
                        align = Element.ALIGN_RIGHT;
                    }
                    else {
                        align = Element.ALIGN_LEFT;
                    }
                }
                else if (textAlign == TextAlignment.CENTER) {
                    align = Element.ALIGN_CENTER;
                }
                else if (justified) {
                    align = Element.ALIGN_JUSTIFIED_ALL;
                }

                // Build the Phrase object
                Phrase phrase = getPhrase(pdf,
                                          text,
                                          str,
                                          textFont,
                                          pg,
                                          pdf.getWriter());

                // Determine column boundary
                int pageHeight = pdf.getPageHeight() / 20;
                // The column runs from the baseline-area bottom lly up to ury near the top of the
                // box; both are flipped from the top of the page.
                float lly = pageHeight - rect.y - tl.getAscent();
                float urx = rect.x + rect.width;
                float ury = pageHeight - rect.y - font.getSize() + 1;

                // Deal with RTL languages
                if (!isRTL) {
                    ct.setRunDirection(PdfWriter.RUN_DIRECTION_LTR);
                }
                else {
                    ct.setRunDirection(PdfWriter.RUN_DIRECTION_RTL);
                }
                ct.addText(phrase);

                // Widen the column if the text doesn't fit
                float phraseW = pdfFont
                        .getWidthPoint(str, font.getSize() / 20.0f);
                // Grows the column instead of letting ColumnText wrap or drop text. With rect.x =
                // 100, urx = 150 and a phrase 80 wide, LEFT moves urx to 180 and RIGHT moves
                // rect.x to 70. CENTER widens both sides, giving rect.x = 85 and urx = 165.
                if (phraseW > urx - rect.x) {
                    if (TextAlignment.LEFT.equals(textAlign)) {
                        urx = (float) Math.ceil(rect.x + phraseW);
                    }
                    else if (TextAlignment.RIGHT.equals(textAlign)) {
                        rect.x = (int) Math.floor(urx - phraseW);
                    }
                    else if (TextAlignment.CENTER.equals(textAlign)) {
                        rect.x = (int) Math
                                .floor(rect.x - (phraseW - (urx - rect.x)) / 2);
                        urx = rect.x + (float) Math.ceil(phraseW);
                    }
                    else if (justified) {
                        urx = rect.x + phraseW;
                    }
                }

                // Setup column to fit within specified bounds
                ct.setSimpleColumn(rect.x,
                                   lly,
                                   urx,
                                   ury,
                                   0,
                                   align);
                // go() writes the column content into cb now, inside the saved state.
                ct.go();

                if (pg != null) {
                    // The page-count template is created once per context, sized with this text's
                    // font, and then reused by every later placeholder.
                    if (!pdfContext.hasPageCountTemplate()) {
                        pdfContext.definePageCountTemplate(pdfFont,
                                                        font.getSize() / 20.0f);
                    }
                    float x;
                    float y = lly;
                    // wn is the width of the text before the zeros, so x lands on the invisible
                    // reserved digits. Each branch uses the same column edges that ColumnText
                    // aligned the phrase against.
                    float wn = pdfFont.getWidthPoint(str.substring(0, pg.idx),
                                                     font.getSize() / 20.0f);
                    if (TextAlignment.LEFT.equals(textAlign)) {
                        x = rect.x + wn;
                    }
                    else if (TextAlignment.RIGHT.equals(textAlign)) {
                        x = urx - phraseW + wn;
                    }
                    else if (TextAlignment.CENTER.equals(textAlign)) {
                        x = rect.x + (urx - rect.x - phraseW) / 2 + wn;
                    }
                    else {
                        x = rect.x + wn;
                    }
                    cb.setColorFill(fontColor);
                    cb.addTemplate(pdfContext.getPageCountTemplate(), x, y);
                    cb.resetRGBColorFill();
                }
            }
            cb.restoreState();
        }
        catch (Exception ex) {
            // Any iText or I/O failure is logged and printed, and the text is not drawn.
            m_Log.error("drawText: " + ex);
            ex.printStackTrace();
        }
    }

    /**
     * Builds the iText font for the column path at the element's font size divided by 20.
     * Underline and strikethrough are always applied, but bold and italic are only applied to TTC
     * or Unicode fonts.
     */
    protected static com.lowagie.text.Font buildFont(PDFRenderContext pdf,
                                                     Text text,
                                                     BaseFont pdfFont,
                                                     Color fontColor) {
        int style = com.lowagie.text.Font.NORMAL;
        // Only deal with styles font if TTC or Unicode
        if ((pdf.isPostscriptNameTTCFont(pdfFont.getPostscriptFontName())) ||
                 "UnicodeBigUnmarked".equals(pdfFont.getEncoding())) {
            if (text.isFontItalic()) {
                style |= com.lowagie.text.Font.ITALIC;
            }
            if (text.isFontBold()) {
                style |= com.lowagie.text.Font.BOLD;
            }
        }
        if (text.isFontUnderline()) {
            style |= com.lowagie.text.Font.UNDERLINE;
        }
        if (text.isFontStrikethrough()) {
            style |= com.lowagie.text.Font.STRIKETHRU;
        }
        return new com.lowagie.text.Font(pdfFont,
                                         text.getFontSize() / 20.0f,
                                         style,
                                         fontColor);
    }

    /**
     * Builds the phrase given to ColumnText. A link wraps the text in one chunk carrying a
     * push-button annotation; otherwise an optional font selector can switch fonts per character.
     * With a page-count placeholder, the phrase is split into three chunks around the reserved
     * digits.
     */
    protected Phrase getPhrase(PDFRenderContext pdf,
                               Text text,
                               String str,
                               com.lowagie.text.Font textFont,
                               PageNo pg,
                               PdfWriter writer) throws DocumentException,
            IOException {
        Phrase phrase;
        if (pg == null) {
            String url = text.getURL();
            // A link takes priority over the font selector, so linked text is set in textFont
            // only.
            if (url != null && url.trim().length() != 0) {
                Chunk chunk = new Chunk(str, textFont);
                chunk.setAnnotation(createButtonLink(writer,
                                                     text.getId(),
                                                     text.getURL(),
                                                     text.getURLDescription()));
                phrase = new Phrase(chunk);
            }
            else if (pdf.isUseFontSelector()) {
                // Only textFont is added here; any further fonts come from the context's
                // updateFontSelector.
                FontSelector fs = new FontSelector();
                fs.addFont(textFont);
                pdf.updateFontSelector(fs, textFont);
                phrase = fs.process(str);
            }
            else {
                phrase = new Phrase(str, textFont);
            }
        }
        else {
            // With page template
            String url = text.getURL();

            Chunk c1 = new Chunk(str.substring(0, pg.idx), textFont);
            Chunk c2 = new Chunk(str.substring(pg.idx, pg.idx + pg.width),
                                 textFont);
            // Make c2 invisible
            c2.setTextRenderMode(PdfContentByte.TEXT_RENDER_MODE_INVISIBLE, 0.0f, null);
            Chunk c3 = new Chunk(str.substring(pg.idx + pg.width), textFont);

            if (StringUtil.notEmpty(url)) {
                PdfFormField sub1 = createButtonLink(writer,
                                                  text.getId(),
                                                  text.getURL(),
                                                  text.getURLDescription());
                // All three chunks share one field, so the whole string acts as a single link.
                c1.setAnnotation(sub1);
                c2.setAnnotation(sub1);
                c3.setAnnotation(sub1);
            }

            // Create Phrase Object
            phrase = new Phrase();
            phrase.add(c1);
            phrase.add(c2);
            phrase.add(c3);
        }
        return phrase;
    }

    /**
     * Gives subclasses the class-wide logger.
     */
    protected ElxLoggerJ getLog() {
        return m_Log;
    }

    /**
     * Creates a push-button form field whose action opens the URL, with a zero-size widget
     * rectangle and no highlight. A random integer is appended to the element id, or used alone
     * when there is no id, to form the field name. The description is used as the field's user
     * name, or the URL when the description is empty.
     */
    private static PdfFormField createButtonLink(PdfWriter writer,
            String textID, String url,
            String description) {

        PdfFormField button = PdfFormField.createPushButton(writer);
        button.setAction(new PdfAction(url));
        button.setWidget(new com.lowagie.text.Rectangle(0, 0, 0, 0), PdfAnnotation.HIGHLIGHT_NONE);
        String id = textID;
        String random = Integer.toString(GENERATOR.nextInt());
        id = StringUtil.isEmpty(id) ? random : id + random;
        button.setFieldName(id);
        if (!StringUtil.isEmpty(description)) {
            button.setUserName(description);
        }
        else {
            button.setUserName(url);
        }
        return button;
    }

    private static final boolean SAVE_STATE = true;
    /**
     * Seeded from the clock at class load; it supplies the random suffixes for button field names.
     */
    private static final Random GENERATOR = new Random(System.currentTimeMillis());
    /**
     * Built only when the context uses a page-count template and the text holds a "${##"
     * placeholder; the index and width refer to the string after the zeros were substituted.
     */
    private static class PageNo {
        public int idx;     // Index of the page number placeholder
        public int width;   // Number of digits reserved for the page number
    }

    /**
     * One logger shared by all instances, used for placeholder width warnings and drawing errors.
     */
    private static ElxLoggerJ m_Log = ElxLoggerJ.getLogger(TextRenderer2.class);
}
