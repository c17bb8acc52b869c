/*
 * Implements the IGlint drawing calls on a Java 2D Graphics2D, taking coordinates in twentieths of
 * a point. Fonts, colors, images, pens, strings, URL state and the clip stack live in a
 * Glint2DContext built on the same Graphics2D. The draw methods look resources up there by id and
 * then paint. init must come first, since it scales the graphics by 0.05, and flush scales back by
 * 20. A separate AffineTransform follows origin changes so that every link area passed to the
 * context is mapped out of local coordinates.
 */
package com.alvator.pdf;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.glint.Color;
import com.alvator.glint.Font;
import com.alvator.glint.GraphicsCodes;
import com.alvator.glint.IGlint;
import com.alvator.glint.Image;
import com.alvator.glint.Pen;
import com.alvator.glint.g2d.Glint2DContext;
import com.alvator.glint.g2d.URLMap;
import com.alvator.graphics.BorderStyle;
import com.alvator.graphics.GRectangle;
import com.alvator.rtf.RtfGraphicsWalker;
import com.alvator.rtf.RtfGroup;
import com.alvator.rtf.RtfReader;
import com.lowagie.text.pdf.FontMapper;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.BasicStroke;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.io.ByteArrayInputStream;

/**
 * Java 2D Implementation of Glint.
 * <br/>Warning: Glint2DContext assumes that units are in 1/20th points
 */
public class PDFGlint implements IGlint, GraphicsCodes
    {

    /**
     * Only the graphics is kept; the context is built on the same Graphics2D instance that the
     * draw methods paint on.
     */
    public PDFGlint(PdfWriter writer, FontMapper fontMapper, Graphics2D g)
        {
        this.g = g;
        cxt = new Glint2DContext(g);
        }

    /**
     * @see com.alvator.glint.IGlint#init(int, int, int)
     */

	public void init(int width, int height, int orientation) {
		this.m_Width = width;
		this.m_Height = height;
		this.m_Orientation = orientation;
		// Scales twentieths of a point down to points, e.g. x = 200 lands at 10 pt. Size and
		// orientation are only stored.
		g.scale(0.05, 0.05);
	}

    public int getWidth()
	{
		return m_Width;
	}

	public int getHeight()
	{
		return m_Height;
	}

	public int getOrientation()
	{
		return m_Orientation;
	}
    
    public URLMap getURLMap()
        {
        return cxt.getURLMap();
        }

    /**
     * @see com.alvator.glint.IGlint#defineFont(com.alvator.glint.Font)
     */

    public FontId defineFont(Font font)
        {
        return cxt.addFont(font);
        }

	/**
	 * @see com.alvator.glint.IGlint#defineColor(com.alvator.glint.Color)
	 */

	public ColorId defineColor(Color color)
	    {
	    return cxt.addColor(color);
	    }

	/**
	 * @see com.alvator.glint.IGlint#defineImage(com.alvator.glint.Image)
	 */

	public ImageId defineImage(Image image)
	    {
	    return cxt.addImage(image);
	    }

	/**
	 * @see com.alvator.glint.IGlint#definePen(com.alvator.glint.Pen)
	 */

	public PenId definePen(Pen pen)
	    {
	    return cxt.addPen(pen);
	    }

	/**
	 * @see com.alvator.glint.IGlint#defineString()
	 */

	public StringId defineString()
	    {
	    return cxt.addString();
	    }

	/**
	 * @see com.alvator.glint.IGlint#setString(com.alvator.glint.IGlint.StringId, String)
	 */

	public void setString(StringId id, String s)
	    {
	    cxt.setString(id, s);
	    }

	/**
	 * @see com.alvator.glint.IGlint#getFont(com.alvator.glint.IGlint.FontId)
	 */

	public Font getFont(FontId id)
	    {
	    return cxt.getFont(id);
	    }

	/**
	 * @see com.alvator.glint.IGlint#getColor(com.alvator.glint.IGlint.ColorId)
	 */

	public Color getColor(ColorId id)
	    {
	    return cxt.getColor(id);
	    }

	/**
	 * @see com.alvator.glint.IGlint#getImage(com.alvator.glint.IGlint.ImageId)
	 */

	public Image getImage(ImageId id)
	    {
	    return cxt.getImage(id);
	    }

	/**
	 * @see com.alvator.glint.IGlint#getPen(com.alvator.glint.IGlint.PenId)
	 */

	public Pen getPen(PenId id)
	    {
	    return cxt.getPen(id);
	    }

	/**
	 * @see com.alvator.glint.IGlint#getString(com.alvator.glint.IGlint.StringId)
	 */

	public String getString(StringId id)
	    {
	    return cxt.getString(id);
	    }

	public void drawLine(PenId penId, int x1, int y1, int x2, int y2)
	    {
	    cxt.setPen(penId);
	    g.drawLine(x1, y1, x2, y2);
	    }

	/**
	 * Needs at least one point, and ycoords must be at least as long as xcoords because both are
	 * read with xcoords' indexes.
	 */
	public void drawPolyline(PenId penId, int[] xcoords, int[] ycoords)
	    {
	    cxt.setPen(penId);
	    GeneralPath path = new GeneralPath();
	    path.moveTo(xcoords[0], ycoords[0]);
	    for (int i = 1; i < xcoords.length; i++) {
	        path.lineTo(xcoords[i], ycoords[i]);
	    }
	    g.draw(path);
	    }

	public void drawRect(PenId penId, ColorId colorId, int x, int y, int width, int height)
	    {
	    // 15: all four sides
	    drawCellRect(penId, colorId, x, y, width, height, 15);
	    }

	/**
	 * An id of 0 means no fill or no border, and sides chooses which edges get the border. The
	 * shape goes to addURLShape whether or not a URL is set.
	 */
	public void drawCellRect(PenId penId, ColorId colorId, int x, int y, int width, int height, int sides)
	    {
	    Rectangle rect = new Rectangle(x, y, width, height);
	    GRectangle gr = new GRectangle(rect);
	    if (colorId.id != 0) {
			gr.setBackground(cxt.getColor(colorId).getAWTColor());
		}
	    if (penId.id != 0) {
	        Pen pen = cxt.getPen(penId);
	        gr.setBorder(BorderStyle.get(pen.getStyle()),
	                     pen.getWidth(),
	                     pen.getColor().getAWTColor(),
	                     sides);
	    }
	    gr.draw(g);
	    addURLShape(cxt, gr.getShape());
	    }

	public void drawRoundRect(PenId penId, ColorId colorId, int x, int y, int width, int height, int rw, int rh)
	    {
	    // 15: all four sides
	    drawRoundCellRect(penId, colorId, x, y, width, height, rw, rh, 15);
	    }


	public void drawRoundCellRect(PenId penId, ColorId colorId, int x, int y, int width, int height, int rw, int rh, int sides)
	    {
	    Rectangle rect = new Rectangle(x, y, width, height);
	    GRectangle gr = new GRectangle(rect);
	    if (colorId.id != 0) {
			gr.setBackground(cxt.getColor(colorId).getAWTColor());
		}
        gr.setBorderRadius(rw, rh);
        if (penId.id != 0) {
            Pen pen = cxt.getPen(penId);
            gr.setBorder(BorderStyle.get(pen.getStyle()),
                         pen.getWidth(),
                         pen.getColor().getAWTColor(),
                         sides);
        } else {
            // A zero-width border draws nothing; it only gives the fill its rounded sides.
            gr.setBorder(BorderStyle.SOLID, 0, null, sides);
        }
        gr.draw(g);
	    addURLShape(cxt, gr.getShape());
	    }


	public void drawEllipse(PenId penId, ColorId colorId, int x, int y, int width, int height)
	    {
	    render(penId, colorId, new Ellipse2D.Float(x, y, width, height));
	    }

	/**
	 * Same point rules as drawPolyline; the path is closed so the outline returns to the first
	 * point.
	 */
	public void drawPolygon(PenId penId, ColorId colorId, int[] xpoints, int[] ypoints)
	    {
	    GeneralPath gp = new GeneralPath();
	    gp.moveTo(xpoints[0], ypoints[0]);
	    for (int i = 1; i < xpoints.length; i++)
	        gp.lineTo(xpoints[i], ypoints[i]);
	    gp.closePath();
	    render(penId, colorId, gp);
	    }

	public void drawImage(ImageId id, int x, int y)
	    {
	    Image image = cxt.getImage(id);
	    // Pixel sizes times 20 give twentieths of a point, so each pixel is drawn one point wide,
	    // e.g. 100 px becomes 2000 units, or 100 pt.
	    int imageWidth = image.getWidth() * 20;
	    int imageHeight = image.getHeight() * 20;
	    g.drawImage(image.asAWTImage(), x, y, imageWidth, imageHeight, null);
	    if (cxt.hasURL())
	        {
	        Rectangle r = new Rectangle(x, y, imageWidth, imageHeight);
	        addURLShape(cxt, r);
	        }
	    }

	public void drawScaledImage(ImageId id, int x, int y, int width, int height)
	    {
	    Image image = cxt.getImage(id);
	    // Uses the corner form of drawImage, so the whole source image is stretched to width by
	    // height.
	    g.drawImage(image.asAWTImage(), x,  y,  x + width,  y + height,  0,  0,  image.getWidth(),  image.getHeight(), null);
	    if (cxt.hasURL())
	        {
	        Rectangle r = new Rectangle(x, y, width, height);
	        addURLShape(cxt, r);
	        }
	    }

	public void drawSubImage(ImageId id, int x, int y, int srcX, int srcY, int srcWidth, int srcHeight)
	    {
	    Image image = cxt.getImage(id);
	    // The destination is the source rectangle times 20, so the sub-image is drawn at one point
	    // per pixel.
	    g.drawImage(image.asAWTImage(), x,  y, x + srcWidth * 20, y + srcHeight * 20,  srcX,  srcY,  srcX + srcWidth, srcY + srcHeight, null);
	    if (cxt.hasURL())
	        {
	        Rectangle r = new Rectangle(x, y, srcWidth * 20, srcHeight * 20);
	        addURLShape(cxt, r);
	        }
	    }

	public void drawScaledSubImage(ImageId id, int x, int y, int width, int height, int srcX, int srcY, int srcWidth, int srcHeight)
	    {
	    Image image = cxt.getImage(id);
	    g.drawImage(image.asAWTImage(), x,  y,  x + width,  y + height,  srcX,  srcY,  srcX + srcWidth, srcY + srcHeight, null);
	    if (cxt.hasURL())
	        {
	        Rectangle r = new Rectangle(x, y, width, height);
	        addURLShape(cxt, r);
	        }
	    }

	public void offsetOrigin(int dx, int dy)
	    {
	    // m_Transform repeats each translation so that link areas can be mapped out of local
	    // coordinates without the 0.05 scale held in g's transform.
	    g.translate(dx, dy);
	    m_Transform.translate(dx, dy);
	    }

	public void setOrigin(int x, int y)
	    {
	    // Moves by the difference from the current origin, e.g. origin (100, 50) and
	    // setOrigin(300, 0) translate by (200, -50). The origin is read back truncated to int.
	    int ox = (int)m_Transform.getTranslateX();
	    int oy = (int)m_Transform.getTranslateY();
	    g.translate(-ox + x, -oy + y);
	    m_Transform.translate(-ox + x, -oy + y);
	    }

	public int getOriginX()
	    {
	    return (int) m_Transform.getTranslateX();
	    }

	public int getOriginY()
	    {
	    return (int) m_Transform.getTranslateY();
	    }

	public void setURL(String url, String tag)
	    {
	    cxt.setURL(url, tag);
	    }

	public void resetURL()
	    {
	    cxt.resetURL();
	    }

	public void pushClip(int x, int y, int width, int height)
	    {
	    // The old clip goes onto the context's stack before narrowing so that popClip can restore
	    // it; pushes and pops must pair up.
	    cxt.pushClip(g.getClip());
	    g.clipRect(x, y, width, height);
	    }

	public void pushClip(int x, int y, int width, int height, int arcw, int arch, int sides)
	    {
	    // This overload saves only the bounding rectangle of the current clip, so the matching
	    // popClip restores that rectangle. The zero-width border only gives the clip shape its
	    // rounded corners on the chosen sides.
	    cxt.pushClip(g.getClipBounds());
	    GRectangle gr = new GRectangle(new Rectangle(x, y, width, height));
	    gr.setBorderRadius(arcw, arch);
	    gr.setBorder(BorderStyle.SOLID, 0, java.awt.Color.BLACK, sides);
	    Shape shape = gr.getShape();
	    g.clip(shape);
	    }

	public void popClip()
	    {
	    Shape clip = cxt.popClip();
	    g.setClip(clip);
	    }

	public void drawText(FontId fontId, ColorId colorId, int x, int y, int align, String text)
	    {
	    try {
	    cxt.setFont(fontId);
	    cxt.setColor(colorId.id);

	    // Moving to (x, y) and scaling by 20 cancels init's 0.05, so the font draws at its point
	    // size and stringWidth returns points.
	    g.translate(x, y);
	    g.scale(20d, 20d);
	    FontMetrics fm = g.getFontMetrics();
	    int w = fm.stringWidth(text);
	    // Underlines are drawn one point below the baseline with a 1-point stroke, across the same
	    // span as the text.
	    if (cxt.isFontUnderlined()) {
	        g.setStroke(PLAIN_STROKE);
	    }
	    // 1 = left, 2 = right, 3 = center
	    if (align == 1)
		    {
		    g.drawString(text, 0, 0);
	        if (cxt.isFontUnderlined()) {
	            g.drawLine(0, 1, w, 1);
	        }
		    }
	    else if (align == 2)
		    {
		    g.drawString(text, -w, 0);
	        if (cxt.isFontUnderlined()) {
	            g.drawLine(-w, 1, 0, 1);
	        }
		    }
	    else if (align == 3)
		    {
		    g.drawString(text, -w/2, 0);
	        if (cxt.isFontUnderlined()) {
	            g.drawLine(-w/2, 1, w/2, 1);
	        }
		    }
	    // The inverse steps run in reverse order to restore g. An align outside 1 to 3 draws
	    // nothing but still reaches the link step below.
	    g.scale(0.05d, 0.05d);
	    g.translate(-x, -y);

	    if (cxt.hasURL())
	        {
	        // Width and height are turned back into twentieths, and the link box sits above the
	        // baseline, from y - h to y.
	        int h = fm.getHeight() * 20;
	        Rectangle r = new Rectangle(x, y - h, w * 20, h);
	        addURLShape(cxt, r);
	        }
	    }
	    catch (Exception ex)
	        {
	        // Failures are logged and not rethrown, so one bad text call does not stop the rest of
	        // the page.
	        m_Log.error("Error in drawText("+fontId.id+","+colorId.id+","+x+","+y+","+align+","+text+") : "+ex, ex);
	        }
	    }

	public void drawJustifiedText(FontId fontId, ColorId colorId, int x, int y, int width, String text)
	    {
		// Not supported by PDF
	    }

	public void drawRotatedText(FontId fontId, ColorId colorId, int x, int y, int align, int angle, String text)
	    {
	    try {
	    cxt.setFont(fontId);
	    cxt.setColor(colorId.id);
	    FontMetrics fm = g.getFontMetrics();
	    // The angle is in degrees and negated because Java 2D rotates clockwise when y points
	    // down. For example, 90 gives -π/2, and the text then reads upward.
	    double theta = ((double) -angle) * Math.PI / 180;

	    g.translate(x, y);
	    g.rotate(theta, 0d, 0d);
	    g.scale(20d, 20d);

	    int w = fm.stringWidth(text);
	    if (cxt.isFontUnderlined()) {
	        g.setStroke(PLAIN_STROKE);
	    }
	    // 1 = left, 2 = right, 3 = center
	    if (align == 1)
		    {
		    g.drawString(text, 0, 0);
	        if (cxt.isFontUnderlined()) {
	            g.drawLine(0, 1, w, 1);
	        }
		    }
	    else if (align == 2)
		    {
		    g.drawString(text, -w, 0);
	        if (cxt.isFontUnderlined()) {
	            g.drawLine(-w, 1, 0, 1);
	        }
		    }
	    else if (align == 3)
		    {
		    g.drawString(text, -w/2, 0);
	        if (cxt.isFontUnderlined()) {
	            g.drawLine(-w/2, 1, w/2, 1);
	        }
		    }
	    // Undoes the scale, rotation and translation in reverse order. Unlike drawText, this
	    // method records no link area.
	    g.scale(0.05d, 0.05d);
	    g.rotate(-theta, 0d, 0d);
	    g.translate(-x, -y);
	    }
	    catch (Exception ex)
	        {
	        m_Log.error("Error in drawRotatedText("+fontId.id+","+colorId.id+","+x+","+y+","+align+","+angle+","+text+") : "+ex, ex);
	        }

	    }

	public void drawRotatedJustifiedText(FontId fontId, ColorId colorId, int x, int y, int width, int angle, String text)
	    {
	    // Not supported by PDF
	    }

	public void drawRTF(int x, int y, int width, int height, String rtf)
	    {
	    try {
            // The RTF text is encoded as UTF-8 and parsed into a group tree, which the walker then
            // paints.
            byte[] data = rtf.getBytes("UTF-8");
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
	        RtfGroup root = new RtfReader(bais).getTreeRoot();
	        // With g scaled by 20, the walker works in points, so the box is divided by 20.
	        // Integer division truncates, e.g. x = 215 gives 10.
	        Rectangle r = new Rectangle(x / 20, y / 20, width / 20, height / 20);
            g.scale(20d, 20d);
            root.walk(new RtfGraphicsWalker(r, g));
            g.scale(0.05d, 0.05d);
            }
            catch (Exception ex)
	            {
	            m_Log.error("Error in drawRTF(): " + ex, ex);
	            }
	    }

	/**
	 * Undoes the 0.05 scale from init, so it pairs with a single init call.
	 */
	public void flush()
	    {
	    // return to normal scale
	    g.scale(20d, 20d);
	    }

	////////////////////////////////////////////////////////////////////////

	// Private stuff

	private void render(PenId penId, ColorId colorId, Shape shape)
	    {
	    // Fill is painted before the outline so the border stays on top. An id of 0 skips that
	    // part, and a link area is recorded either way.
	    if (colorId.id != 0) {
	        cxt.setColor(colorId.id);
			cxt.g.fill(shape);
		}
	    if (penId.id != 0)
		    {
		    cxt.setPen(penId);
			cxt.g.draw(shape);
		    }
	    addURLShape(cxt, shape);
	    }

	private void addURLShape(Glint2DContext cxt, Shape shape)
	    {
	    // Maps the shape through the tracked origin translations only, so link areas come out in
	    // twentieths of a point, unscaled.
	    cxt.addURLShape(m_Transform.createTransformedShape(shape));
	    }

	private Graphics2D g;
	private Glint2DContext cxt;
	/**
	 * Holds only the translations made by offsetOrigin and setOrigin.
	 */
	private AffineTransform m_Transform = new AffineTransform();

	private int m_Width;
	private int m_Height;
	private int m_Orientation;

	/**
	 * Width 1 in the point-scaled space used while drawing text, so the line is one point thick.
	 */
	private static final BasicStroke PLAIN_STROKE = new BasicStroke(1f);
	private static ElxLoggerJ m_Log = ElxLoggerJ.getLogger(PDFGlint.class);

    }
