package com.alvator.glint;

/**
 * IGlint is an API for defining the action of our graphics system.
 * We implement rendering to various formats by implementing this API in
 * subclasses.
 */
public interface IGlint {

    //------------------------------------------------------------------------
    //  Page Level Stuff

    /**
     * Initializes the graphics context for this page.
     */
    public void init(int w, int h, int orientation);

    //----------------------------------------------------------------------
    // Resource Manager

    /**
     * Define or get an internal resource that is shared by different parts
     * of the generated document.
     */
    public FontId defineFont(Font value);

    /**
     * Define or get an internal resource that is shared by different parts
     * of the generated document.
     */
    public ColorId defineColor(Color value);

    /**
     * Define or get an internal resource that is shared by different parts
     * of the generated document.
     */
    public ImageId defineImage(Image value);

    /**
     * Define or get an internal resource that is shared by different parts
     * of the generated document.
     */
    public PenId definePen(Pen pen);

    /**
     * Defines an internal string resource that is shared by different parts
     * of the generated document.
     */
    public StringId defineString();

    /**
     * Sets an internal string resource that is shared by different parts
     * of the generated document.
     */
    public void setString(StringId Id, String value);

    /**
     * Retrieve an internal resource that is shared by different parts of the
     * generated document.
     */
    public Font getFont(FontId id);

    /**
     * Retrieve an internal resource that is shared by different parts of the
     * generated document.
     */
    public Color getColor(ColorId id);

    /**
     * Retrieve an internal resource that is shared by different parts of the
     * generated document.
     */
    public Image getImage(ImageId id);

    /**
     * Retrieve an internal resource that is shared by different parts of the
     * generated document.
     */
    public Pen getPen(PenId id);

    /**
     * Retrieve an internal resource that is shared by different parts of the
     * generated document.
     */
    public String getString(StringId id);

    //----------------------------------------------------------------------
    // Graphics Context

    /**
     * Return the width of the graphics context.
     */
    public int getWidth();

    /**
     * Return the height of the graphics context.
     */
    public int getHeight();

    /**
     * Return the orientation of the context.
     */
    public int getOrientation();

    /**
     * Offset the origin of the graphics context some number of pixels.
     * The directions of the x and y offsets correspond to those of the
     * horizontal and vertical axes used when drawing.
     */
    public void offsetOrigin(int xd, int yd);

    /**
     * Set the origin of the graphics context to the given values.
     */
    public void setOrigin(int xo, int yo);

    /**
     * Return the current horizontal origin.
     * @see #setOrigin
     */
    public int getOriginX();

    /**
     * Return the current vertical origin.
     * @see #setOrigin
     */
    public int getOriginY();

    /**
     * Initiate a URL link at the origin of the graphics context.
     */
    public void setURL(String href, String target);

    /**
     * Terminate a URL link.
     */
    public void resetURL();

    //----------------------------------------------------------------------
    // Draw Orders

    /**
     * Draw a line from x1,y1 to x2,y2
     */
    public void drawLine(PenId pen, int x1, int y1, int x2, int y2);

    /**
     * Draw a polyline using the points defined by the arrays.  xs and ys must
     * have the same length.
     */
    public void drawPolyline(PenId pen, int[] xs, int[] ys);

    /**
     * Draw or fill a rectangle.
     */
    public void drawRect(PenId pen, ColorId bg, int x0, int y0, int wd, int ht);

    /** Draw or fill a generalized rectangle. */
    public void drawCellRect(PenId pen, ColorId bg, int x0, int y0, int wd, int ht, int edges);

    /** Draw or fill a rectangle with rounded corners. */
    public void drawRoundRect(PenId pen, ColorId bg, int x, int y, int wd, int ht, int a, int b);

    /** Draw or fill a generalized rectangle with rounded corners. */
    public void drawRoundCellRect(PenId pen, ColorId bg, int x, int y, int wd, int ht, int a, int b, int edges);

    /** Draw or fill a ellipse. */
    public void drawEllipse(PenId pen, ColorId bg, int x, int y, int wd, int ht);

    /**
     * Draw or fill a polygon using the points defined by the arrays. xs and ys must
     * have the same length.
     */
    public void drawPolygon(PenId pen, ColorId bg, int[] xs, int[] ys);

    /**
     * Draw an image at x0,y0.
     */
    public void drawImage(ImageId id, int x0, int y0);

    /**
     * Draw an image at x0,y0 stretching it to width, height.
     */
    public void drawScaledImage(ImageId id, int x0, int y0, int wd, int ht);

    /**
     * Draw a sub image at x0,y0 from srcX, srcY given
     * width and height of subImage.
     */
    public void drawSubImage(ImageId id, int x0, int y0, int wd, int ht, int srcX, int srcY);

    /**
     * Draw a sub image at x0,y0 from srcX, srcY with
     * width and height of subImage stretch to wd/ht.
     */
    public void drawScaledSubImage(ImageId id, int x0, int y0, int wd, int ht, int srcX, int srcY, int srcWd, int srcHt);

    /**
     * Draw text at x0,y0 within a block of width wd.
     */
    public void drawText(FontId font, ColorId color, int x0, int y0, int wd, String text);

    /**
     * Same block layout as drawText, but the text is justified across the width wd.
     */
    public void drawJustifiedText(FontId font, ColorId color, int x0, int y0, int wd, String text);

    /**
     * Draw rotated text at x,y with the specified rotation.
     */
    public void drawRotatedText(FontId font, ColorId color, int x0, int y0, int wd, int angle, String text);

    /**
     * Rotated form of drawJustifiedText, with angle as in drawRotatedText.
     */
    public void drawRotatedJustifiedText(FontId font, ColorId color, int x0, int y0, int wd, int angle, String text);

    /**
     * Draw RTF formatted text in box x,y with wd, ht.
     */
    public void drawRTF(int x0, int y0, int wd, int ht, String rtf);

    /**
     * Define an internal clipping region at x0,y0 with width, height.
     */
    public void pushClip(int x0, int y0, int wd, int ht);

    /** Define an internal round clipping region. */
    public void pushClip(int x0, int y0, int wd, int ht, int a, int b, int edges);

    /**
     * Pops off the last clipping pushed.
     * If there is more than one level, the previous level must be restored
     * (i.e. it's a stack).
     */
    public void popClip();

    //----------------------------------------------------------------------
    // File Writing and Closing

    /** Flush data to the output. */
    public void flush();

    //---------------------------------------------------------------
    // Resource Id Classes

    class Id {
        /**
         * Ids are stored as short, so the int constructor silently wraps values above 32767.
         */
        public final short id;
        public Id(int id){ this.id = (short)id; }
        public Id(short id){ this.id = id; }
        /**
         * Equal ids give equal hashes, but each subclass's equals also requires the same type, so
         * a FontId and a ColorId with one number are never equal.
         */
        public int hashCode(){ return this.id; }
    }

    public static class FontId extends Id {
        public FontId(int id){ super(id); }
        public FontId(short id){ super(id); }
        public boolean equals(Object o){
            // The instanceof check keeps ids of different resource kinds from matching even when
            // their numbers match.
            if(!(o instanceof FontId))
                return false;
            return this.id == ((Id)o).id;
        }
    }

    public static class ColorId extends Id {
        public ColorId(int id){ super(id); }
        public ColorId(short id){ super(id); }
        public boolean equals(Object o){
            if(!(o instanceof ColorId))
                return false;
            return this.id == ((Id)o).id;
        }
    }

    public static class ImageId extends Id {
        public ImageId(int id){ super(id); }
        public ImageId(short id){ super(id); }
        public boolean equals(Object o){
            if(!(o instanceof ImageId))
                return false;
            return this.id == ((Id)o).id;
        }
    }

    public static class PenId extends Id {
        public PenId(int id){ super(id); }
        public PenId(short id){ super(id); }
        public boolean equals(Object o){
            if(!(o instanceof PenId))
                return false;
            return this.id == ((Id)o).id;
        }
    }

    public static class StringId extends Id {
        public StringId(int id){ super(id); }
        public StringId(short id){ super(id); }
        public boolean equals(Object o){
            if(!(o instanceof StringId))
                return false;
            return this.id == ((Id)o).id;
        }
    }

}
