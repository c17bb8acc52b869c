/*
 * Turns drawing calls into a binary record stream: each call writes a one-byte opcode, then its
 * fields in DataOutputStream's big-endian form, with ids as 2-byte shorts and coordinates as
 * 4-byte ints. Font, color, image, pen and string definitions go to a ResourceManager built on the
 * same stream, so anything it writes is interleaved with drawing records in call order. init
 * writes the header (marker, version, size and orientation) and takes effect only once. Size,
 * orientation and the running origin are kept in fields so callers can read back what was last
 * written. Id arguments are checked for null before any byte of their record is written, and
 * IOExceptions are rethrown as GlintException.
 */
package com.alvator.glint;

import com.alvator.arch.StringUtil;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class GlintOutput implements IGlint, GraphicsCodes
{
	/**
	 * Messages for the IllegalArgumentException thrown when a required argument is null.
	 */
	private final static String NULL_PEN   = "Null pen";
	private final static String NULL_FILL  = "Null fill";
	private final static String NULL_IMAGE = "Null image";
	private final static String NULL_FONT  = "Null font";
	private final static String NULL_RGB   = "Null rgb";
	private final static String NULL_TEXT  = "Null text";

	// Output stream
	protected DataOutputStream m_Out;

	// Resources
	protected IResourceManager m_ResourceManager;

	// Properties

	protected int m_Width;
	protected int m_Height;
	protected int m_Orientation;
	/**
	 * Origin as the sum of setOrigin and offsetOrigin calls; it exists only to answer getOriginX
	 * and getOriginY, while the stream carries the changes themselves.
	 */
	protected int m_OriginX;
	protected int m_OriginY;

	/**
	 * Leaves m_Out and m_ResourceManager null, so a subclass using it must set both before any
	 * write or define call.
	 */
	protected GlintOutput()
	{
	}

	public GlintOutput(OutputStream out)
	{
		// A DataOutputStream is used as is, so records go straight to the caller's stream rather
		// than through a second wrapper.
		if (out instanceof DataOutputStream) {
			m_Out = (DataOutputStream)out;
		} else {
			m_Out = new DataOutputStream(out);
		}
		// Runs after m_Out is set because the manager is built on that stream.
		initResourceManager();
	}

	public void init(int width, int height, int orientation)
	{
		// m_Orientation is 0 until the first init, so only that call stores the size and writes
		// the header; later calls are ignored and write nothing.
		if (m_Orientation == 0) {
			m_Width = width;
			m_Height = height;
			m_Orientation = orientation;
			try {
				m_Out.write(MARKER.bytes());
				m_Out.write(VERSION.bytes());
				m_Out.writeInt(m_Width);
				m_Out.writeInt(m_Height);
				// write(int) keeps only the low 8 bits, so orientation takes a single byte after
				// the two 4-byte dimensions.
				m_Out.write(m_Orientation);
			} catch (IOException e) {
				throw new GlintException("init", e);
			}
		}
	}

	public void initResourceManager()
	{
		// Calling this again puts a new manager on the same stream; ids handed out earlier were
		// issued by the previous one.
		m_ResourceManager = new ResourceManager(m_Out);
	}

	// Resources

	public FontId defineFont(Font font)
	{
		// Resource definitions and lookups are passed straight to m_ResourceManager; since it
		// holds m_Out, any record it emits for a definition precedes later drawing records that
		// use the returned id.
		return m_ResourceManager.defineFont(font);
	}

	public ColorId defineColor(Color color)
	{
		return m_ResourceManager.defineColor(color);
	}

	public ImageId defineImage(Image image)
	{
		return m_ResourceManager.defineImage(image);
	}

	public PenId definePen(Pen pen)
	{
		return m_ResourceManager.definePen(pen);
	}

	public StringId defineString()
	{
		return m_ResourceManager.defineString();
	}

	public void setString(StringId stringId, String s)
	{
		m_ResourceManager.setString(stringId, s);
	}

	public Font getFont(FontId fontId)
	{
		return m_ResourceManager.getFont(fontId);
	}

	public Color getColor(ColorId colorId)
	{
		return m_ResourceManager.getColor(colorId);
	}

	public Image getImage(ImageId imageId)
	{
		return m_ResourceManager.getImage(imageId);
	}

	public Pen getPen(PenId penId)
	{
		return m_ResourceManager.getPen(penId);
	}

	public String getString(StringId stringId)
	{
		return m_ResourceManager.getString(stringId);
	}

	// Properties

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

	public void offsetOrigin(int dx, int dy)
	{
		// A zero offset writes nothing and leaves the origin as it is. Otherwise the record
		// carries the deltas, not the new origin: from (10, 0), offsetOrigin(-5, 3) stores (5, 3)
		// and writes -5 and 3.
		if (dx != 0 || dy != 0) {
			m_OriginX += dx;
			m_OriginY += dy;
			try {
				m_Out.write(96);				// offset origin
				m_Out.writeInt(dx);
				m_Out.writeInt(dy);
			} catch (IOException e) {
				throw new GlintException("offsetOrigin", e);
			}
		}
	}

	public void setOrigin(int x, int y)
	{
		// Unlike offsetOrigin, the absolute origin is written even when it equals the current one.
		m_OriginX = x;
		m_OriginY = y;
		try {
			m_Out.write(97);					// set origin
			m_Out.writeInt(x);
			m_Out.writeInt(y);
		} catch (IOException e) {
			throw new GlintException("setOrigin", e);
		}
	}

	public int getOriginX()
	{
		return m_OriginX;
	}

	public int getOriginY()
	{
		return m_OriginY;
	}

	public void setURL(String url, String window)
	{
		if (url == null) {
			throw new IllegalArgumentException("Null url");
		}

		try {
			// An empty window, as StringUtil.isEmpty decides, selects the shorter record without a
			// target. writeUTF prefixes a 2-byte length, so a URL or window name over 65535
			// encoded bytes fails with UTFDataFormatException and surfaces as GlintException.
			if (StringUtil.isEmpty(window)) {
				m_Out.write(98);				// url
				m_Out.writeUTF(url);
			} else {
				m_Out.write(99);				// url with target window
				m_Out.writeUTF(url);
				m_Out.writeUTF(window);
			}
		} catch (IOException e) {
			throw new GlintException("setURL", e);
		}
	}

	public void resetURL()
	{
		try {
			m_Out.write(100);					// no url
		} catch (IOException e) {
			throw new GlintException("setURL", e);
		}
	}

	public void pushClip(int x, int y, int w, int h)
	{
		// No clip depth is tracked here; the record only carries the rectangle, and popClip writes
		// a bare opcode.
		try {
			m_Out.write(101);					// push clip
			m_Out.writeInt(x);
			m_Out.writeInt(y);
			m_Out.writeInt(w);
			m_Out.writeInt(h);
		} catch (IOException e) {
			throw new GlintException("pushClip", e);
		}
	}

	public void pushClip(int x, int y, int w, int h, int arcWidth, int arcHeight, int cell)
	{
		try {
			m_Out.write(103);					// push round cell clip
			m_Out.writeInt(x);
			m_Out.writeInt(y);
			m_Out.writeInt(w);
			m_Out.writeInt(h);
			m_Out.writeInt(arcWidth);
			m_Out.writeInt(arcHeight);
			// cell goes out as one byte, so only its low 8 bits survive; drawCellRect and
			// drawRoundCellRect write it the same way.
			m_Out.write(cell);
		} catch (IOException e) {
			throw new GlintException("pushClip", e);
		}
	}

	public void popClip()
	{
		try {
			m_Out.write(102);					// pop clip
		} catch (IOException e) {
			throw new GlintException("popClip", e);
		}
	}

	// Draw Method

	public void drawLine(PenId penId, int x1, int y1, int x2, int y2)
	{
		if (penId == null) {
			throw new IllegalArgumentException(NULL_PEN);
		}

		try {
			// Vertical is tested first, so a zero-length line with both ends equal is written as a
			// vertical record. Axis-aligned records drop the repeated coordinate: (5,2)-(5,9)
			// writes 5, 2, 9 under opcode 2, and (1,4)-(8,4) writes 1, 4, 8 under opcode 1.
			if (x1 == x2) {						// Vertical
				m_Out.write(2);
				// writeShort keeps only the low 16 bits of the id.
				m_Out.writeShort(penId.id);
				m_Out.writeInt(x1);
				m_Out.writeInt(y1);
				m_Out.writeInt(y2);
			} else if (y1 == y2) {				// Horizontal
				m_Out.write(1);
				m_Out.writeShort(penId.id);
				m_Out.writeInt(x1);
				m_Out.writeInt(y1);
				m_Out.writeInt(x2);
			}else {							// Other
				m_Out.write(3);
				m_Out.writeShort(penId.id);
				m_Out.writeInt(x1);
				m_Out.writeInt(y1);
				m_Out.writeInt(x2);
				m_Out.writeInt(y2);
			}
		} catch (IOException e) {
			throw new GlintException("drawLine", e);
		}
	}

	public void drawPolyline(PenId penId, int[] xArray, int[] yArray)
	{
		if (penId == null) {
			throw new IllegalArgumentException(NULL_PEN);
		}

		try {
			m_Out.write(4);						// polyline
			m_Out.writeShort(penId.id);
			// The point count comes from xArray alone; yArray needs at least as many entries, or
			// the loop throws ArrayIndexOutOfBoundsException after part of the record has been
			// written.
			int n = xArray.length;
			m_Out.writeInt(n);
			for (int i = 0; i < n; ++i) {
				m_Out.writeInt(xArray[i]);
				m_Out.writeInt(yArray[i]);
			}
		} catch (IOException e) {
			throw new GlintException("drawPolyline", e);
		}
	}

	public void drawRect(PenId penId, ColorId fillId, int x, int y, int width, int height)
	{
		if (penId == null) {
			throw new IllegalArgumentException(NULL_PEN);
		}
		if (fillId == null) {
			throw new IllegalArgumentException(NULL_FILL);
		}

		try {
			// Pen id, fill color id, then the box; the rectangle variants below keep this prefix
			// and append their extra fields after it.
			m_Out.write(16);					// rect
			m_Out.writeShort(penId.id);
			m_Out.writeShort(fillId.id);
			m_Out.writeInt(x);
			m_Out.writeInt(y);
			m_Out.writeInt(width);
			m_Out.writeInt(height);
		} catch (IOException e) {
			throw new GlintException("drawRect", e);
		}
	}

	public void drawCellRect(PenId penId, ColorId fillId, int x, int y, int width, int height, int cell)
	{
		if (penId == null) {
			throw new IllegalArgumentException(NULL_PEN);
		}
		if (fillId == null) {
			throw new IllegalArgumentException(NULL_FILL);
		}

		try {
			m_Out.write(17);					// cell rect
			m_Out.writeShort(penId.id);
			m_Out.writeShort(fillId.id);
			m_Out.writeInt(x);
			m_Out.writeInt(y);
			m_Out.writeInt(width);
			m_Out.writeInt(height);
			m_Out.write(cell);
		} catch (IOException e) {
			throw new GlintException("drawRect", e);
		}
	}

	public void drawRoundRect(PenId penId, ColorId fillId, int x, int y, int width, int height, int arcWidth, int arcHeight)
	{
		if (penId == null) {
			throw new IllegalArgumentException(NULL_PEN);
		}
		if (fillId == null) {
			throw new IllegalArgumentException(NULL_FILL);
		}

		try {
			m_Out.write(18);					// round rect
			m_Out.writeShort(penId.id);
			m_Out.writeShort(fillId.id);
			m_Out.writeInt(x);
			m_Out.writeInt(y);
			m_Out.writeInt(width);
			m_Out.writeInt(height);
			m_Out.writeInt(arcWidth);
			m_Out.writeInt(arcHeight);
		} catch (IOException e) {
			throw new GlintException("drawRoundRect", e);
		}
	}

	public void drawRoundCellRect(PenId penId, ColorId fillId, int x, int y, int width, int height, int arcWidth, int arcHeight, int cell)
	{
		if (penId == null) {
			throw new IllegalArgumentException(NULL_PEN);
		}
		if (fillId == null) {
			throw new IllegalArgumentException(NULL_FILL);
		}

		try {
			m_Out.write(21);					// round cell rect
			m_Out.writeShort(penId.id);
			m_Out.writeShort(fillId.id);
			m_Out.writeInt(x);
			m_Out.writeInt(y);
			m_Out.writeInt(width);
			m_Out.writeInt(height);
			m_Out.writeInt(arcWidth);
			m_Out.writeInt(arcHeight);
			m_Out.write(cell);
		} catch (IOException e) {
			throw new GlintException("drawRoundCellRect", e);
		}
	}

	public void drawEllipse(PenId penId, ColorId fillId, int x, int y, int width, int height)
	{
		if (penId == null) {
			throw new IllegalArgumentException(NULL_PEN);
		}
		if (fillId == null) {
			throw new IllegalArgumentException(NULL_FILL);
		}

		try {
				m_Out.write(19);				// oval
				m_Out.writeShort(penId.id);
				m_Out.writeShort(fillId.id);
				m_Out.writeInt(x);
				m_Out.writeInt(y);
				m_Out.writeInt(width);
				m_Out.writeInt(height);
		} catch (IOException e) {
			throw new GlintException("drawEllipse", e);
		}
	}

	public void drawPolygon(PenId penId, ColorId fillId, int[] xPoints, int[] yPoints)
	{
		if (penId == null) {
			throw new IllegalArgumentException(NULL_PEN);
		}
		if (fillId == null) {
			throw new IllegalArgumentException(NULL_FILL);
		}

		try {
				m_Out.write(20);				// polygon
				m_Out.writeShort(penId.id);
				m_Out.writeShort(fillId.id);
				// As in drawPolyline, the count is taken from xPoints and yPoints must be at least
				// as long.
				int n = xPoints.length;
				m_Out.writeInt(n);
				for (int i = 0; i < n; ++i) {
					m_Out.writeInt(xPoints[i]);
					m_Out.writeInt(yPoints[i]);
				}
		} catch (IOException e) {
			throw new GlintException("drawPolygon", e);
		}
	}

	public void drawImage(ImageId imageId, int x, int y)
	{
		if (imageId == null) {
			throw new IllegalArgumentException(NULL_IMAGE);
		}

		try {
				m_Out.write(80);				// image
				m_Out.writeShort(imageId.id);
				m_Out.writeInt(x);
				m_Out.writeInt(y);
		} catch (IOException e) {
			throw new GlintException("drawImage", e);
		}
	}

	public void drawScaledImage(ImageId imageId, int x, int y, int imageWidth, int imageHeight)
	{
		if (imageId == null) {
			throw new IllegalArgumentException(NULL_IMAGE);
		}

		// The image definition is fetched from the resource manager so its own size can be
		// compared with the requested one.
		Image image = getImage(imageId);
		// When the requested size is exactly twenty times the image's width and height, the
		// shorter unscaled record is written instead: a 30x40 image drawn at 600x800 becomes
		// opcode 80 with only x and y.
		if (image.getWidth() * 20 == imageWidth && image.getHeight() * 20 == imageHeight) {
			drawImage(imageId, x, y);
		} else {
			try {
				m_Out.write(81);				// scaled image
				m_Out.writeShort(imageId.id);
				m_Out.writeInt(x);
				m_Out.writeInt(y);
				m_Out.writeInt(imageWidth);
				m_Out.writeInt(imageHeight);
			} catch (IOException e) {
				throw new GlintException("drawScaledImage", e);
			}
		}
	}

	public void  drawSubImage(ImageId imageId, int x, int y, int srcX, int srcY, int srcWidth, int srcHeight)
	{
		if (imageId == null) {
			throw new IllegalArgumentException(NULL_IMAGE);
		}

		try {
				// The source rectangle follows the destination point; drawScaledSubImage writes
				// the same fields and adds the destination size after them.
				m_Out.write(82);				// sub image
				m_Out.writeShort(imageId.id);
				m_Out.writeInt(x);
				m_Out.writeInt(y);
				m_Out.writeInt(srcX);
				m_Out.writeInt(srcY);
				m_Out.writeInt(srcWidth);
				m_Out.writeInt(srcHeight);
		} catch (IOException e) {
			throw new GlintException("drawSubImage", e);
		}
	}

	public void  drawScaledSubImage(ImageId imageId, int x, int y, int srcX, int srcY, int srcWidth, int srcHeight, int destWidth, int destHeight)
	{
		if (imageId == null) {
			throw new IllegalArgumentException(NULL_IMAGE);
		}

		try {
				m_Out.write(83);				// scaled sub image
				m_Out.writeShort(imageId.id);
				m_Out.writeInt(x);
				m_Out.writeInt(y);
				m_Out.writeInt(srcX);
				m_Out.writeInt(srcY);
				m_Out.writeInt(srcWidth);
				m_Out.writeInt(srcHeight);
				m_Out.writeInt(destWidth);
				m_Out.writeInt(destHeight);
		} catch (IOException e) {
			throw new GlintException("drawScaledSubImage", e);
		}
	}

	public void drawText(FontId fontId, ColorId colorId, int x, int y, int align, String text)
	{
		if (fontId == null) {
			throw new IllegalArgumentException(NULL_FONT);
		}
		if (colorId == null) {
			throw new IllegalArgumentException(NULL_RGB);
		}

		try {
			// The alignment picks the opcode; any value other than 1, 2 or 3 returns before
			// writing, so nothing at all is recorded for that call.
			switch (align) {
				case 1 :						// left
					m_Out.write(112);
					break;
				case 2 :						// right
					m_Out.write(113);
					break;
				case 3 :						// center
					m_Out.write(114);
					break;
				default :
					return;
			}

			m_Out.writeShort(fontId.id);
			m_Out.writeShort(colorId.id);
			m_Out.writeInt(x);
			m_Out.writeInt(y);
			// writeUTF stores modified UTF-8 after a 2-byte length, so text over 65535 encoded
			// bytes fails with UTFDataFormatException, surfacing as GlintException.
			m_Out.writeUTF(text);
		} catch (IOException e) {
			throw new GlintException("drawText", e);
		}
	}

	public void drawJustifiedText(FontId fontId, ColorId colorId, int x, int y, int width, String text)
	{
		if (fontId == null) {
			throw new IllegalArgumentException(NULL_FONT);
		}
		if (colorId == null) {
			throw new IllegalArgumentException(NULL_RGB);
		}

		try {
			// There is no alignment choice here; width is written between the position and the
			// text.
			m_Out.write(118);					// justified text

			m_Out.writeShort(fontId.id);
			m_Out.writeShort(colorId.id);
			m_Out.writeInt(x);
			m_Out.writeInt(y);
			m_Out.writeInt(width);
			m_Out.writeUTF(text);
		} catch (IOException e) {
			throw new GlintException("drawText", e);
		}
	}

	public void drawRotatedText(FontId fontId, ColorId colorId, int x, int y, int align, int angle, String text)
	{
		if (fontId == null) {
			throw new IllegalArgumentException(NULL_FONT);
		}
		if (colorId == null) {
			throw new IllegalArgumentException(NULL_RGB);
		}
		if (text == null) {
			throw new IllegalArgumentException(NULL_TEXT);
		}

		try {
			// Same alignment rule as drawText with its own three opcodes; the angle goes as a
			// 4-byte int between the position and the text.
			switch (align) {
				case 1 :						// left
					m_Out.write(115);
					break;
				case 2 :						// right
					m_Out.write(116);
					break;
				case 3 :						// center
					m_Out.write(117);
					break;
				default :
					return;
			}

			m_Out.writeShort(fontId.id);
			m_Out.writeShort(colorId.id);
			m_Out.writeInt(x);
			m_Out.writeInt(y);
			m_Out.writeInt(angle);
			m_Out.writeUTF(text);
		} catch (IOException e) {
			throw new GlintException("drawRotatedText", e);
		}
	}

	public void drawRotatedJustifiedText(FontId fontId, ColorId colorId, int x, int y, int angle, int width, String text)
	{
		if (fontId == null) {
			throw new IllegalArgumentException(NULL_FONT);
		}
		if (colorId == null) {
			throw new IllegalArgumentException(NULL_RGB);
		}
		if (text == null) {
			throw new IllegalArgumentException(NULL_TEXT);
		}

		try {
			// Field order is font, color, position, angle, width, then the text.
			m_Out.write(119);					// rotated justified text

			m_Out.writeShort(fontId.id);
			m_Out.writeShort(colorId.id);
			m_Out.writeInt(x);
			m_Out.writeInt(y);
			m_Out.writeInt(angle);
			m_Out.writeInt(width);
			m_Out.writeUTF(text);
		} catch (IOException e) {
			throw new GlintException("drawRotatedJustifiedText", e);
		}
	}

	public void drawRTF(int x, int y, int width, int height, String rtf)
	{
		try {
			// Only the box and the raw rtf string are written; no resource ids are involved.
			m_Out.write(120);					// rtf

			m_Out.writeInt(x);
			m_Out.writeInt(y);
			m_Out.writeInt(width);
			m_Out.writeInt(height);
			m_Out.writeUTF(rtf);
		} catch (IOException e) {
			throw new GlintException("drawRTF", e);
		}
	}

	// Utilities

	public void flush()
	{
		try {
			// Forwards to the wrapped stream's flush, so bytes held by a buffering stream
			// underneath reach their destination.
			m_Out.flush();
		} catch (IOException e) {
			throw new GlintException("flush", e);
		}
	}
}
