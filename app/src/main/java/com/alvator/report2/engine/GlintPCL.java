package com.alvator.report2.engine;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.arch.MimeTypes;
import com.alvator.glint.Color;
import com.alvator.glint.Font;
import com.alvator.glint.IGlint;
import com.alvator.glint.IPassThrough;
import com.alvator.glint.Image;
import com.alvator.glint.Pen;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.text.NumberFormat;
import java.util.BitSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.print.attribute.standard.MediaSize;
import javax.print.attribute.standard.MediaSizeName;

/**
 * GlintPCL provides an IGlint Implementation that will send PCL output to a configured
 * output handler.
 */
public class GlintPCL implements IGlint, IPassThrough {
  
    /**
     * Initialise the output before any pages are set.
     * The output is sent with a Reset, and a switch to PCL language.
     * After rendering all pages, call endOutput().
     */
    public static void startOutput(PCLStream stream) {
    	m_Log.info("GlintPCL version 2009-04-21.2");
        stream.add(EXIT_LANGUAGE);
        stream.add(RESET);
    }

    /**
     * Use this after rendering all pages, to reset and flush the output.
     */
    public static void endOutput(PCLStream stream) {
        stream.add("\033&l1T"); // Eject final page
        stream.add(EXIT_LANGUAGE);
        stream.add(RESET);
        stream.flush();
    }
    
    public static void setNoCopies(PCLStream stream, int copies) {
        stream.add("\033&l" + copies + "X");
    }

    public static final int SIDES_ONE_SIDED = 0;
    public static final int SIDES_TWO_SIDED_LONG_EDGE = 1;
    public static final int SIDES_TWO_SIDED_SHORT_EDGE = 2;
    public static final int SIDES_IGNORE = 99;

    /**
     * Construct a GlintPCL instance. This instance will be asked to draw the
     * contents of one logical page, always starting at [0,0] on the page.
     * After rendering, the output stream must not be used until another
     * GlintPCL instance is used to draw the next logical page. At the end
     * of the report, endOutput() should be called.
     *
     * @param config Definition of supported fonts for the PrinterJob.
     * @param output PCLStream to be used to draw the page
     * @param sides
     * 
     * For 'sides', use one of SIDES_ONE_SIDED, SIDES_TWO_SIDED_LONG_EDGE,
     * SIDES_TWO_SIDED_SHORT_EDGE or SIDES_IGNORE. With SIDES_IGNORE no
     * duplex control code is sent.
     */
    public GlintPCL(PCLConfig config, PCLStream output, int sides) {
        m_Config = config;
        m_Output = output;
        m_Sides = sides;
        m_ResourceManager = new ResourceManager();
    }
    
    /**
     * Pre-define the slot for a font name. To get a font downloaded into a particular
     * slot, it must not be used by any other font. To acheive this, slots are pre-allocated
     * for each font. If the same font is used more than once, the assigned slot can be taken
     * from the definition.
     * @param fontName full font name including variant (eg Arial Bold)
     * @param pclSlot PCL slot number for the named font
     */
    public void defineFontSlot(String fontName, int pclSlot) {
        // A later definition for the same name replaces the earlier slot.
        m_FontMap.put(fontName, new Integer(pclSlot));
    }
    
    /**
     * Initialise for the different orientations the page can take.
     * For each page, call init() before using included glints.
     */
    public void init(int width, int height, int orientation) {
        m_InitCount++;

        m_Orientation = orientation;
        
        boolean changedSize = false;
        if (m_Width != width) {
            m_Width = width;
            changedSize = true;
        }
        if (m_Height != height) {
            m_Height = height;
            changedSize = true;
        }
    
        // A change of page size resets the printer, and that reset also clears any downloaded
        // fonts held in the printer. The count restarts at 1 so that duplex mode is sent again
        // below.
        if (changedSize && m_InitCount > 1) {
            m_Output.add(RESET);
            m_InitCount = 1;
            m_DownloadedFonts.clear();
            m_FontId = -1;
        }

        // Duplex mode is sent only on the first page after start or after a size reset.
        if (m_InitCount == 1 && m_Sides != SIDES_IGNORE) {
            // Duplex mode
            m_Output.add("\033&l" + m_Sides + "S");
        }

        // Every later page in duplex mode selects the back-page left offset.
        if (m_InitCount > 1 && isDuplex()) {
            // Select left offset for back page
            m_Output.add("\033&a0G");
        }
        
 
        int codeForOrientation = 0;
        if (orientation == 2) {
            codeForOrientation = 1; // Landscape
        }

        m_Output.add("\033&l" + codeForOrientation + "O"); // Orientation
        outputPageSize();
        m_Output.add("\033&u7200D"); // Decipoint
        m_Output.add("\033&l0E"); // Top margin at 0 lines
        m_Output.add("\033&a0L"); // Left margin
    }

    public void setPCLOffset(int x, int y) {
        m_Output.add("\033&l" + decipoints(x) + "U"); // Left Shift
        m_Output.add("\033&l" + decipoints(y) + "Z"); // Top Shift
    }

   private boolean isDuplex() {
        return m_Sides == SIDES_TWO_SIDED_LONG_EDGE || m_Sides == SIDES_TWO_SIDED_SHORT_EDGE;
    }

    /**
     * Position using cursor and go into HPGL2 mode.
     */
    public void enterHPGL2(int x, int y, int width, int height) {
        // Positioning and viewport setup happen only when entering HPGL2 from PCL; calling this
        // while already in HPGL2 does nothing.
        if (m_Mode != MODE_HPGL2) {
            m_Output.add("\033&a" + x + "H" + "\033&a" + y + "V"); // Position cursor
            
            m_Output.add("\033*c" + width + "X" + "\033*c" + height + "Y"); // Viewport Rect Corners
            m_Output.add("\033c0T"); // Viewport Origin & Rotation
            m_Output.add("\033%0B");  // HPGL2
            m_Output.add("IN;"); // Initialise
            m_Mode = MODE_HPGL2;
        }
    }

    /**
     * Return from HPGL2 and resume send of PCL.
     */
    public void enterPCL() {
        if (m_Mode != MODE_PCL) {
            m_Output.add("\033%0A"); // PCL
            m_Mode = MODE_PCL;
        }
    }

    /**
     * Send a chunk of printer specific data not handled by IGlint.
     * Only PCL content is passed on; other types are ignored.
     * @param mimeType MIME type that describes the data which follows. This is one of the values from MimeTypes.
     * @param data The actual payload to be sent. This will only be included if recognised.
     */
    public void passThrough(java.lang.String mimeType, byte[] data) {
        // It may be that under obscure circumstances, we want to switch to HPGL2
        // with this command. For now, we'll assume output is PCL.
        enterPCL();

        // Data of any type other than PCL is dropped, but the switch to PCL mode above still
        // happens.
        if (MimeTypes.PCL().value().equals(mimeType)) {
            m_Output.add(data);
        }
    }

    // -------------------------------------------------------------------------------------------------------------------
    // Management of resources for lazy download
    // -------------------------------------------------------------------------------------------------------------------

    public FontId defineFont(Font font) {
        return m_ResourceManager.defineFont(font);
    }

    public ColorId defineColor(Color color) {
        return m_ResourceManager.defineColor(color);
    }

    public ImageId defineImage(Image image) {
        return m_ResourceManager.defineImage(image);
    }

    public PenId definePen(Pen pen) {
        return m_ResourceManager.definePen(pen);
    }

    public StringId defineString() {
        return m_ResourceManager.defineString();
    }

    public void setString(StringId id, String value) {
        m_ResourceManager.setString(id, value);
    }

    public Font getFont(FontId id) {
        return m_ResourceManager.getFont(id);
    }

    public Color getColor(ColorId id) {
        return m_ResourceManager.getColor(id);
    }

    public Image getImage(ImageId id) {
        return m_ResourceManager.getImage(id);
    }

    public Pen getPen(PenId id) {
        return m_ResourceManager.getPen(id);
    }

    public String getString(StringId id) {
        return m_ResourceManager.getString(id);
    }

    /**
     * Return the width of the drawable area.
     */
    public int getWidth() {
        return m_Width;
    }

    /**
     * Return the height of the drawable area.
     */
    public int getHeight() {
        return m_Height;
    }
    
    /**
     * Return the current page orientation.
     */
    public int getOrientation() {
        return m_Orientation;
    }

    /**
     * Move the drawing origin by the given offset.
     */
    public void offsetOrigin(int offsetX, int offsetY) {
        m_OffsetX += offsetX;
        m_OffsetY += offsetY;
    }

    public void setOrigin(int x, int y) {
        m_OffsetX = x;
        m_OffsetY = y;
    }

    public int getOriginX() {
        return m_OffsetX;
    }

    public int getOriginY() {
        return m_OffsetY;
    }

    /**
     * Links are not supported in PCL output.
     */
    public void setURL(String protocol, String value) {
    }

    /**
     * Links are not supported in PCL output.
     */
    public void resetURL() {
    }
    
    // -------------------------------------------------------------------------
    // Drawing methods
    // -------------------------------------------------------------------------
  
    public void drawLine(PenId penId, int x1, int y1, int x2, int y2) {
        /* XXX: Not implemented. Would have to switch from default
         * PCL to HPGL2.
         */
    }
      
    public void drawPolyline(PenId penId, int[] xArray, int[] yArray) {
        /* XXX: Not implemented. Would have to switch from default
         * PCL to HPGL2.
         */
    }
      
    public void drawRect(PenId outlineId, ColorId fillId, int x, int y, int w, int h) {
        drawCellRect(outlineId, fillId, x, y, w, h, 15); // all four borders
    }
      
    public void drawCellRect(PenId outlineId, ColorId fillId, int x, int y, int w, int h, int borders) {
        // XXX: The fill colour is not drawn
        if (fillId.id != 0 || outlineId.id != 0) {
            enterPCL();
            m_Output.add("\033&a0P"); // Back to Left Margin
        }
        
        if (outlineId.id != 0) {
            int dx = x + m_OffsetX;
            int dy = y + m_OffsetY;
            
            // XXX: This will give incorrect results for grey and coloured lines
            short penWidth = getPen(outlineId).getWidth();
            if (penWidth > 0) {
                if ((borders & 2) != 0) {
                    // Top edge
                    m_Output.add("\033&a" + decipoints(dx) + "H");
                    m_Output.add("\033&a" + decipoints(dy) + "V");
                    m_Output.add("\033*c" + decipoints(w) + "h" + decipoints(penWidth) + "v0P");    
                }
                if ((borders & 4) != 0) {
                    // Right edge
                    m_Output.add("\033&a" + decipoints(dx + w - penWidth) + "H");
                    m_Output.add("\033&a" + decipoints(dy) + "V");
                    m_Output.add("\033*c" + decipoints(penWidth) + "h" + decipoints(h) + "v0P");    
                }
                if ((borders & 8) != 0) {
                    // Bottom edge
                    m_Output.add("\033&a" + decipoints(dx) + "H");
                    m_Output.add("\033&a" + decipoints(dy + h - penWidth) + "V");
                    m_Output.add("\033*c" + decipoints(w) + "h" + decipoints(penWidth) + "v0P");    
                }
                if ((borders & 1) != 0) {
                    // Left edge
                    m_Output.add("\033&a" + decipoints(dx) + "H");
                    m_Output.add("\033&a" + decipoints(dy) + "V");
                    m_Output.add("\033*c" + decipoints(penWidth) + "h" + decipoints(h) + "v0P");    
                }
            }
        }
    }
      
    public void drawRoundRect(PenId penId, ColorId fillId, int x, int y, int w, int h, int arcWidth, int arcHeight) {
        /* XXX: Not implemented. Would have to switch from default
         * PCL to HPGL2.
         */
    }
      
    public void drawRoundCellRect(PenId penId, ColorId fillId, int x, int y, int w, int h, int arcWidth, int arcHeight, int borders) {
        /* XXX: Not implemented. Would have to switch from default
         * PCL to HPGL2.
         */
    }
     
    public void drawEllipse(PenId penId, ColorId fillId, int cx, int cy, int rx, int ry) {
        /* XXX: Not implemented. Would have to switch from default
         * PCL to HPGL2 
         */
    }
      
    public void drawPolygon(PenId penId, ColorId fillId, int[] xArray, int[] yArray) {
        /* XXX: Not implemented. Would have to switch from default
         * PCL to HPGL2 
         */
    }
    
    public void drawImage(ImageId imageId, int x, int y) {
        java.awt.Image awtImage = getImage(imageId).asAWTImage();
        // The source image size is taken as points and scaled to device pixels. For example, a
        // 72-wide image at DPI 150 becomes 150 pixels wide.
        int w = awtImage.getWidth(null) * DPI / 72;
        int h = awtImage.getHeight(null) * DPI / 72;
        
        if (w > 0 && h > 0) {
            BufferedImage image = createImage(w, h);
            Graphics2D g = (Graphics2D) image.getGraphics();
            g.setColor(java.awt.Color.white);
            g.fillRect(0, 0, w, h);
            g.scale((float)DPI/ 72f, (float)DPI / 72f);
            g.drawImage(awtImage, 0, 0, null);
            g.dispose();
            drawImage(image, x, y);
            image.flush();
        }
    }

    /**
     * Send the BufferedImage to the output device.
     * @param image
     * @param x X position on page (twips)
     * @param y Y position on page (twips)
     */
    private void drawImage(BufferedImage image, int x, int y) {
        int dx = x + m_OffsetX;
        int dy = y + m_OffsetY;
        enterPCL();
        m_Output.add("\033&a0P"); // Back to Left Margin
        m_Output.add("\033&a" + decipoints(dx) + "H"); // Horizontal
        m_Output.add("\033&a" + decipoints(dy) + "V"); // Vertical

        if (COLOUR) {
            outputColour(image);
        }
        else {
            outputDithered(image);
        }
        m_Output.add("\033*rC"); // End Raster Graphics
    }

    /**
     * Send the (greyscale) BufferedImage to the output device as an
     * uncompressed 1-bit raster. Dark pixels are set, mid-grey pixels
     * are set in a checkerboard pattern.
     */
    private void outputDithered(BufferedImage image) {
        final int w = image.getWidth();
        final int h = image.getHeight();
        
        m_Output.add("\033*r0F"); // Raster Orientation
        m_Output.add("\033*t" + DPI + "R"); // Raster Resolution
        m_Output.add("\033*r" + w + "S"); // Raster Width
        m_Output.add("\033*r" + h + "T"); // Raster Depth (height or length?)
        m_Output.add("\033*b0M"); // Compression => Default (none)
        m_Output.add("\033*r1A"); // Start Raster
 
        // Pixels are read as packed ARGB ints in row-major order, so row y starts at offset y * w;
        // only the low (blue) byte is used as the grey level, which matches R, G and B for a
        // TYPE_BYTE_GRAY image.
        final int[] pixels = image.getRGB(0, 0, w, h, null, 0, w);
        int offset = 0;
        BitSet bits = new BitSet();
        for (int y = 0; y < h; y++) {
            bits.clear();
            for (int x = 0; x < w; x++) {
                int rgb = pixels[offset + x] & 0x000000ff;
                // Levels below 128 always print black, 128 to 195 print on alternate pixels, and
                // 196 and above stay white.
                if (rgb < 128) {
                    bits.set(x);
                }
                else if (rgb < 196) {
                    if (dither(x, y)) {
                        bits.set(x);
                    }
                }
            }

            byte[] data = toByteArray(bits);
            m_Output.add("\033*b" + data.length + "W"); // Transfer Row
            m_Output.add(data);

            // Update pixel offset
            offset += w;
        }
    }
    
    private void outputColour(BufferedImage image) {
        final int w = image.getWidth();
        final int h = image.getHeight();
        
        m_Output.add("\033*r0F"); // Raster Orientation
        m_Output.add("\033*t" + DPI + "R"); // Raster Resolution
        m_Output.add("\033*r" + w + "S"); // Raster Width
        m_Output.add("\033*r" + h + "T"); // Raster Depth (height or length?)

        // Select RGB
        m_Output.add("\033*r3U"); // Send 3 colours
        m_Output.add("\033*r0F"); // Send Colours RGB
        // Three pairs of bytes, one for each of the three colours announced in the preceding
        // command; the six-byte length must match the "6W" header.
        byte[] colours = new byte[] {0,3, 0,8, 8,8};
        m_Output.add("\033*v6W"); // Colour data can be sent
        m_Output.add(colours); // Colour assignments (3 pairs)
        
        m_Output.add("\033*r1A"); // Start Raster
        // Compression is selected after Start Raster, and every row sent afterwards must be in the
        // pair format produced by rle().
        m_Output.add("\033*b1M"); // Compression => Run Length
        
        final int[] pixels = image.getRGB(0, 0, w, h, null, 0, w);
        // One RGB triplet per pixel, reused for every row; every byte is overwritten on each row,
        // so no stale data carries over between rows.
        byte[] rgb = new byte[w * 3];
        for (int i = 0; i < rgb.length; i++) {
            rgb[i] = 0;
        }
        int offset = 0;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                final int p = pixels[offset + x];
                rgb[x * 3] = (byte)((p >> 16) & 0xff);
                rgb[x * 3 + 1] = (byte)((p >> 8) & 0xff);
                rgb[x * 3 + 2] = (byte)(p & 0xff);
            }
            sendRow(rle(rgb));

            // Update pixel offset
            offset += w;
        }
    }
    
    protected void sendPlane(byte[] data) {
        m_Output.add("\033*b" + data.length + "V"); // Transfer Plane
        m_Output.add(data);
    }

    protected void sendRow(byte[] data) {
        m_Output.add("\033*b" + data.length + "W"); // Transfer Row
        m_Output.add(data);
    }
    
    protected BufferedImage createImage(int w, int h) {
        return new BufferedImage(w, h, COLOUR ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_BYTE_GRAY);
    }
    
    private boolean dither(int x, int y) {
        return (x & 0x1) == (y & 0x1);
    }
    
    /**
     * Warning - btye data from a BitSet is in Little Endian order - we want BE 
     */
    private static byte[] toByteArray(BitSet bits) {
        // BitSet.length() is one past the highest set bit, so an all-white row yields a single
        // zero byte, and trailing white pixels are dropped rather than sent as zeros. For example,
        // a highest set bit of 9 gives length 10 and 10 / 8 + 1 = 2 bytes.
        final byte[] rv = new byte[bits.length() / 8 + 1];
        for (int i = 0; i < bits.length(); i++) {
            if (bits.get(i)) {
                // The first pixel goes into the most significant bit, so bit index 0 becomes 0x80
                // and bit index 9 becomes 0x40 of the second byte.
                rv[i / 8] |= 1 << (7 - i % 8);
            }
        }
        return rv;
    }

    public void drawScaledImage(ImageId imageId, int x, int y, int width, int height) {
        java.awt.Image awtImage = getImage(imageId).asAWTImage();
        // Target width and height are in twips (1440 per inch). For example, 2880 twips at DPI 150
        // gives 300 pixels; sizes below one pixel draw nothing.
        int w = width * DPI / 1440;
        int h = height * DPI / 1440;
        
        if (w > 0 && h > 0) {
            BufferedImage image = createImage(w, h);
            Graphics2D g = (Graphics2D) image.getGraphics();
            g.setColor(java.awt.Color.white);
            g.fillRect(0, 0, w, h);
            g.drawImage(awtImage, 0, 0, w, h, null);
            g.dispose();
            drawImage(image, x, y);
            image.flush();
        }
    }
    
    public void drawSubImage(ImageId imageId, int x, int y, int srcX, int srcY, int srcWidth, int srcHeight) {
        java.awt.Image awtImage = getImage(imageId).asAWTImage();

        // Calculate target size
        int w = srcWidth * DPI / 72;
        int h = srcHeight * DPI / 72;
        if (w > 0 && h > 0) {
            BufferedImage image = createImage(w, h);
            Graphics2D g = (Graphics2D) image.getGraphics();
            g.setColor(java.awt.Color.white);
            g.fillRect(0, 0, w, h);
            g.drawImage(awtImage, 0, 0, w, h, srcX, srcY, srcX + srcWidth, srcY + srcHeight, null);
            g.dispose();
            drawImage(image, x, y);
            image.flush();
        }
    }
    
    public void drawScaledSubImage(ImageId imageId, int x, int y, int width, int height, int srcX, int srcY, int srcWidth, int srcHeight) {
        java.awt.Image awtImage = getImage(imageId).asAWTImage();
        int w = width * DPI / 1440;
        int h = height * DPI / 1440;
        if (w > 0 && h > 0) {
            BufferedImage image = createImage(w, h);
            Graphics2D g = (Graphics2D) image.getGraphics();
            g.setColor(java.awt.Color.white);
            g.fillRect(0, 0, w, h);
            g.drawImage(awtImage, 0, 0, w, h, srcX, srcY, srcX + srcWidth, srcY + srcHeight, null);
            g.dispose();
            drawImage(image, x, y);
            image.flush();
        }
    }
    
    public void drawText(FontId fontId, ColorId colorId, int x, int y, int align, String text) {
        int dx = x + m_OffsetX;
        int dy = y + m_OffsetY;
        
        enterPCL();
        
        if (align == 1) { // Left aligned
            m_Output.add("\033&a0P"); // Back to Left Margin
            m_Output.add("\033&a" + decipoints(dx) + "H"); // Horizontal
            m_Output.add("\033&a" + decipoints(dy) + "V"); // Vertical

            selectFont(fontId);
         
            m_Output.add(text);
        }
        else if (align == 2) { // Right aligned
            Font font = getFont(fontId);
            com.alvator.graphics.font.Font f = new com.alvator.graphics.font.Font(
                font.getName(), font.isBold(), font.isItalic(), font.getSize()
            );
            // XXX: We could possibly pool these?
            float width = new PCLFontMeasurerFactory().getInstance(f).getWidth(text);
            
            m_Output.add("\033&a0P"); // Back to Left Margin
            // The text is placed so that its measured width ends at x.
            m_Output.add("\033&a" + decipoints((int)(dx - width)) + "H"); // Horizontal
            m_Output.add("\033&a" + decipoints(dy) + "V"); // Vertical

            selectFont(fontId);
         
            m_Output.add(text);
        }
    }

    public void drawJustifiedText(FontId fontId, ColorId colorId, int x, int y, int width, String text) {
        // XXX: Not implemented
    }
    
    /**
     * Only left aligned text is drawn; a non-zero angle is sent as the PCL print direction.
     */
    public void drawRotatedText(FontId fontId, ColorId colorId, int x, int y, int align, int angle, String text) {
        int dx = x + m_OffsetX;
        int dy = y + m_OffsetY;
        
        enterPCL();
        
        if (align == 1) { // Left aligned
            m_Output.add("\033&a0P"); // Back to Left Margin
            m_Output.add("\033&a" + decipoints(dx) + "H"); // Horizontal
            m_Output.add("\033&a" + decipoints(dy) + "V"); // Vertical

            selectFont(fontId);
            if (angle != 0) {
                // Print direction
                m_Output.add("\033&a" + angle + "P");
            }
         
            m_Output.add(text);
        }
    }
     
    public void drawRotatedJustifiedText(FontId fontId, ColorId colorId, int x, int y, int width, int angle, String text) {
        // XXX: Not implemented
    }

    public void drawRTF(int x, int y, int width, int height, String rtfText) {
        /* XXX: Not implemented */
    }
     
    public void pushClip(int x, int y, int w, int h) {
        /* XXX: Not implemented */
    }
    
    public void pushClip(int x, int y, int w, int h, int arcWidth, int arcHeight, int borders) {
        /* XXX: Not implemented */
    }
    
    public void popClip() {
        /* XXX: Not implemented */
    }
    
    public void flush() {
        /**
         * Once this instance is flushed, we won't be using the next page.
         * We might as well clear the resource map, to make it eligible
         * for garbage collection.
         */
        m_ResourceManager = null;
    }

    // -------------------------------------------------------------------------
    // Internals
    // -------------------------------------------------------------------------
  
    /**
     * This section assumes that if the page size that is required
     * is one of the paper sizes that have constants in both PCL and in
     * AWT paper, then we get the PCL paper size from the AWT paper size.
     */
    private void outputPageSize() {
        int pageCode = 2;
        Dimension paperSize;
        
        // The page is compared in portrait form, so a landscape page of the same paper still
        // matches. Sizes that match none of the listed papers stay at code 2.
        if (m_Width < m_Height) {
            paperSize = new Dimension(m_Width, m_Height);
        }
        else {
            paperSize = new Dimension(m_Height, m_Width);
        }
        
        Dimension a4Size = getSize(MediaSizeName.ISO_A4);
        Dimension a3Size = getSize(MediaSizeName.ISO_A3);
        Dimension executiveSize = getSize(MediaSizeName.EXECUTIVE);
        Dimension ledgerSize = getSize(MediaSizeName.LEDGER);
        Dimension legalSize = getSize(MediaSizeName.NA_LEGAL);
        Dimension letterSize = getSize(MediaSizeName.NA_LETTER);
        
        if (paperSize.equals(a4Size)) {
            pageCode = 26;
        }
        else if (paperSize.equals(a3Size)) {
            pageCode = 27;
        }
        else if (paperSize.equals(executiveSize)) {
            pageCode = 1;
        }
        else if (paperSize.equals(ledgerSize)) {
            pageCode = 6;
        }
        else if (paperSize.equals(legalSize)) {
            pageCode = 3;
        }
        else if (paperSize.equals(letterSize)) {
            pageCode = 2;
        }
        m_Output.add("\033&l" + pageCode + "A"); // Pagesize
    }
    
    private Dimension getSize(MediaSizeName name) {
        final MediaSize size = MediaSize.getMediaSizeForName(name);
        // Media sizes are converted to twips so they are in the same unit as m_Width and m_Height;
        // the cast truncates any fraction.
        final int w = (int)(1440 * size.getX(MediaSize.INCH));
        final int h = (int)(1440 * size.getY(MediaSize.INCH));
        return new Dimension(w, h);
    }
  
    /**
     * Download and activate font. Once downloaded, the font stays loaded in
     * the printer until it must be cleared by a Reset.
     */
    private void selectFont(FontId fontId) {
        // Font commands are sent only when the font id changes from the previously selected one;
        // -1 forces selection the first time.
        if (m_FontId != fontId.id) {
            final Font font = getFont(fontId);
            final Integer pclSlot = new Integer(m_Config.getFontId(font.getName()));
            // Each slot's font data is sent at most once per instance, so the header and font
            // bytes are not sent again for a slot already downloaded.
            if (!m_DownloadedFonts.contains(pclSlot)) {
                m_Config.writeHeader(pclSlot, m_Output);
                m_Config.writeBytes(pclSlot, m_Output);
                m_DownloadedFonts.add(pclSlot);
            }
            // Font sizes are held in twentieths of a point, so 240 becomes 12.0 points.
            float size = font.getSize() / 20f;
            
            m_Config.selectFont(pclSlot, pt1dp(size), font.isBold(), font.isItalic(), m_Output);

            m_FontId = fontId.id;
        }
    }

    /**
     * Integer division truncates odd twips, so 3 twips become 1 decipoint.
     */
    private int decipoints(int twips) {
        return twips / 2;
    }
    
    private String pt1dp(float point) {
        return m_1DP.format(point);
    }
    
    /**
     * Minimal run length encoding - can give much smaller image and faster print
     */
    public static byte[] rle(byte[] rgb) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        int i = 0;
        // Each run is written as a pair: the count of extra repeats, then the byte itself. For
        // example, five 0x00 bytes followed by one 0x7F give 4,0x00,0,0x7F.
        while (i < rgb.length) {
            byte ch = rgb[i];
            int repeats = 0;
            i++;
            // Be careful to keep n <= 255
            while (i < rgb.length
            &&     rgb[i] == ch
            &&     repeats < 255) {
                i++;
                repeats++;
            }
            os.write(repeats); // first write the number of extra characters
            os.write(ch);      // then write the character itself
        }
        
        return os.toByteArray();
    }
    
    // -------------------------------------------------------------------------
    // Instance variables
    // -------------------------------------------------------------------------
    
    private Set<Integer> m_DownloadedFonts = new HashSet<Integer> ();
    private PCLConfig m_Config;
    private PCLStream m_Output;
    private final int m_Sides; // Duplex configuration
    private int m_InitCount;
    private int m_Width;
    private int m_Height;
    private int m_Orientation;
    private int m_Mode = MODE_PCL;
    private int m_OffsetX, m_OffsetY;
    private ResourceManager m_ResourceManager;
    private Map<String, Integer> m_FontMap = new HashMap<String, Integer>();
    private int m_FontId = -1;
    
    // -------------------------------------------------------------------------
    // Class Variables
    // -------------------------------------------------------------------------

    /**
     * Graphics resolution for images, set from the system property
     * elx.glintpcl.dpi. COLOUR selects colour or dithered greyscale
     * images, set from the system property elx.glintpcl.color.
     */
    public static int DPI = 150;
    public static boolean COLOUR = true;
    
    private static final ElxLoggerJ m_Log;
    private static NumberFormat m_1DP;
    private static NumberFormat m_2DP;

    private static final String RESET = "\033E";
    private static final String EXIT_LANGUAGE = "\033%-12345X";

    private static final int MODE_PCL = 2;
    private static final int MODE_HPGL2 = 3;

    static {
        m_Log = ElxLoggerJ.getLogger(GlintPCL.class);
        m_1DP = NumberFormat.getNumberInstance();
        m_1DP.setMinimumFractionDigits(1);
        m_1DP.setMaximumFractionDigits(1);
        m_2DP = NumberFormat.getNumberInstance();
        m_2DP.setMinimumFractionDigits(2);
        m_2DP.setMaximumFractionDigits(2);

        // Graphics resolution must be one of 75, 100, 150, 200, 300, 600
        String dpi = System.getProperty("elx.glintpcl.dpi");
        String colour = System.getProperty("elx.glintpcl.color");
        try {
            if (dpi != null) {
                int n = Integer.parseInt(dpi);
                // Any other value, or one that fails to parse, leaves the default of 150.
                if (n == 75 || n == 100 || n == 150 || n == 200 || n == 300 || n == 600) {
                    DPI = n;
                }
                else {
                    ElxLoggerJ.getLogger(GlintPCL.class).warn("elx.glintpcl.dpi must be 75,100,150,200,300 or 600 (default is 150)");
                }
            }
        }
        catch (Exception ignored) {
            ElxLoggerJ.getLogger(GlintPCL.class).error("Can't read elx.glintpcl.dpi: " + dpi);
        }
       
      if (colour != null) {
          colour = colour.toLowerCase();
          // Only "yes" or "true", in any case, turn colour on; any other value set here turns it
          // off.
          COLOUR = "yes".equals(colour) || "true".equals(colour);
      }
         
    }

}
