/*
 * Replays a captured Glint drawing stream onto an IGlint by decoding a big-endian stream of
 * one-byte opcodes, each followed by its fixed or length-prefixed operands. The public read
 * methods validate an optional header (marker, version, page setup), then loop. Each opcode
 * becomes exactly one IGlint call such as a draw, define, clip or origin change. Definitions and
 * draws share state through the target: fonts, colors, pens, images and strings are registered
 * first and referenced later by short ids. getPageSetup reads only the header fields from an
 * in-memory buffer, without drawing.
 */
package com.alvator.glint;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/*
 *	GlintInput is able to redraw in a Glint a previously captured Glint image
 */
public class GlintInput implements GraphicsCodes
{
	/**
	 * Upper bound on any buffer allocated before data actually arrives, so a corrupt or huge
	 * declared length cannot force a large allocation up front.
	 */
	private static final int BLOCK_SIZE = 8192;

	/**
	 * Rejects negative counts read from the stream, such as a length field of -1, before they
	 * reach an array allocation.
	 */
	private static void checkLength(int len) throws GlintException
	{
		if (len < 0)
			throw new GlintException("Invalid length " + len);
	}

	/**
	 * Reads exactly len bytes in chunks of at most BLOCK_SIZE, so memory grows only as bytes
	 * really arrive. A stream that ends early makes readFully throw EOFException, which the outer
	 * read wraps as a GlintException. For example, len 20000 reads chunks of 8192, 8192 and 3616.
	 */
	private static byte[] readBytes(DataInputStream in, int len)
			throws IOException, GlintException
	{
		checkLength(len);
		byte[] block = new byte[Math.min(len, BLOCK_SIZE)];
		ByteArrayOutputStream out = new ByteArrayOutputStream(block.length);
		int remaining = len;
		while (remaining > 0)
		{
			int n = Math.min(remaining, block.length);
			in.readFully(block, 0, n);
			out.write(block, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}

	/**
	 * Reads count big-endian ints into an array that starts at min(count, BLOCK_SIZE) and doubles
	 * as needed, capped at count, so the returned length always equals count. For example, count
	 * 20000 grows 8192, then 16384, then 20000. The long arithmetic keeps the doubling from
	 * overflowing int.
	 */
	private static int[] readInts(DataInputStream in, int count)
			throws IOException, GlintException
	{
		checkLength(count);
		int[] values = new int[Math.min(count, BLOCK_SIZE)];
		for (int i = 0; i < count; i++)
		{
			if (i == values.length)
				values = Arrays.copyOf(values, (int) Math.min((long) count, 2L * values.length));
			values[i] = in.readInt();
		}
		return values;
	}

	/**
	 * Reads count points stored as interleaved x,y int pairs. The two arrays grow in step, using
	 * the same capped doubling as readInts, and are returned as {xp, yp}, each exactly count long.
	 */
	private static int[][] readPoints(DataInputStream in, int count)
			throws IOException, GlintException
	{
		checkLength(count);
		int[] xp = new int[Math.min(count, BLOCK_SIZE)];
		int[] yp = new int[xp.length];
		for (int i = 0; i < count; i++)
		{
			if (i == xp.length)
			{
				int n = (int) Math.min((long) count, 2L * xp.length);
				xp = Arrays.copyOf(xp, n);
				yp = Arrays.copyOf(yp, n);
			}
			xp[i] = in.readInt();
			yp[i] = in.readInt();
		}
		return new int[][] { xp, yp };
	}

	/**
	 * Replays the stream with no origin offset.
	 */
	public static void read(InputStream in, boolean hasHeader, IGlint glint)
			throws GlintException
	{
		read(in, hasHeader, glint, 0, 0);
	}

	/**
	 * Reads only the page setup that follows the marker and version: width and height as ints,
	 * then the page count as one unsigned byte (0 to 255, or -1 if the buffer ends there). A
	 * buffer shorter than the header fails the skip check.
	 */
	public static IEye.PageSetup getPageSetup(byte[] glintBuffer)
			throws GlintException
	{
		try
		{
			DataInputStream dataIn = 
				new DataInputStream(new ByteArrayInputStream(glintBuffer));
			int len = MARKER.length() + VERSION.length();
			int skipped = dataIn.skipBytes(len);
			if (skipped != len)
				throw new GlintException("Unable to skip header");
			int width  = dataIn.readInt();
			int height = dataIn.readInt();
			int pages  = dataIn.read();
			dataIn.close();
			return new IEye.PageSetup(width,height,pages);
		}
		catch (IOException e)
		{
			throw new GlintException("Unable to read page setup",e);
		}
	}

	/**
	 * Replays the whole stream onto glint. If x_offset or y_offset is nonzero, the target origin
	 * is shifted for the duration of the call and shifted back afterwards. Every IOException,
	 * including a premature end of stream inside an operand, surfaces as a GlintException.
	 */
	public static void read(InputStream in, boolean hasHeader, IGlint glint,
							int x_offset, int y_offset)
			throws GlintException
	{
		int imgNum = 0;
		boolean oldVersion = false; // font sizes must be scaled by 20
		DataInputStream u_in = null;
		try
		{
			u_in = new DataInputStream(in);
			if (hasHeader)
			{
				// The marker is compared byte by byte, so the exception names the first
				// mismatching position.
				int markerLen = MARKER.length();
				for (int i = 0; i < markerLen; i++)
					if (u_in.read() != MARKER.get(i))
						throw new GlintException("Error at marker " + i);
				byte[] version = new byte[VERSION.length()];
				u_in.readFully(version);
				// Only the third version byte is checked. A value above the supported one is
				// rejected, and a value of 1 marks the old format whose font sizes are stored 20
				// times smaller.
				if (version[2] > VERSION.get(2)) 
					throw new GlintException("Unsupported version ["
						+ version[0] + version[1] + "." + version[2] + version[3]);
				else if (version[2] == 1)
					oldVersion = true;
				// Width and height are ints and the page count is an unsigned byte, matching the
				// layout that getPageSetup reads.
				glint.init(u_in.readInt(), u_in.readInt(), u_in.read());
			}
			// Skipping the call when both offsets are zero avoids a needless origin change; the
			// finally block's inverse shift by (0,0) then has no effect.
			if (x_offset != 0 || y_offset != 0)
				glint.offsetOrigin(x_offset, y_offset);
			try
			{
				while (true)
				{
					// A 0 byte or end of stream (-1) both end the replay normally. A byte that
					// matches no case below is passed over without reading any operands.
					int firstByte = u_in.read();
					if (firstByte <= 0) 
						break;
					switch (firstByte)
					{
						case 1: // horizontal line
						{
							// Horizontal lines store only one y, which is reused as both end
							// points.
							IGlint.PenId id = new IGlint.PenId(u_in.readShort());
							int x1 = u_in.readInt();
							int y1 = u_in.readInt();
							int x2 = u_in.readInt();
							glint.drawLine(id,x1,y1,x2,y1);
							break;
						}
						case 2: // vertical line
						{
							IGlint.PenId id = new IGlint.PenId(u_in.readShort());
							int x1 = u_in.readInt();
							int y1 = u_in.readInt();
							int y2 = u_in.readInt();
							glint.drawLine(id,x1,y1,x1,y2);
							break;
						}
						case 3: // line
						{
							IGlint.PenId id = new IGlint.PenId(u_in.readShort());
							int x1 = u_in.readInt();
							int y1 = u_in.readInt();
							int x2 = u_in.readInt();
							int y2 = u_in.readInt();
							glint.drawLine(id,x1,y1,x2,y2);
							break;
						}
						case 4: // polyline
						{
							IGlint.PenId id = new IGlint.PenId(u_in.readShort());
							int count = u_in.readInt();
							// Polyline and polygon points are prefixed by their count and read
							// through readPoints, so a negative count fails early.
							int[][] points = readPoints(u_in, count);
							int[] xp = points[0];
							int[] yp = points[1];
							glint.drawPolyline(id,xp,yp);
							break;
						}
						case 16: // rectangle
						{
							IGlint.PenId id = new IGlint.PenId(u_in.readShort());
							IGlint.ColorId color = new IGlint.ColorId(u_in.readShort());
							int x = u_in.readInt();
							int y = u_in.readInt();
							int w = u_in.readInt();
							int h = u_in.readInt();
							glint.drawRect(id,color,x,y,w,h);
							break;
						}
						case 17: // cell rectangle
						{
							IGlint.PenId id = new IGlint.PenId(u_in.readShort());
							IGlint.ColorId color = new IGlint.ColorId(u_in.readShort());
							int x = u_in.readInt();
							int y = u_in.readInt();
							int w = u_in.readInt();
							int h = u_in.readInt();
							// The cell width is a single unsigned byte, 0 to 255, unlike the int
							// fields around it.
							int ww = u_in.read();
							glint.drawCellRect(id,color,x,y,w,h,ww);
							break;
						}
						case 18: // round rectangle
						{
							IGlint.PenId id = new IGlint.PenId(u_in.readShort());
							IGlint.ColorId color = new IGlint.ColorId(u_in.readShort());
							int x = u_in.readInt();
							int y = u_in.readInt();
							int w = u_in.readInt();
							int h = u_in.readInt();
							int aw = u_in.readInt();
							int ah = u_in.readInt();
							glint.drawRoundRect(id,color,x,y,w,h,aw,ah);
							break;
						}
						case 21: // round cell rectangle
						{
							IGlint.PenId id = new IGlint.PenId(u_in.readShort());
							IGlint.ColorId color = new IGlint.ColorId(u_in.readShort());
							int x = u_in.readInt();
							int y = u_in.readInt();
							int w = u_in.readInt();
							int h = u_in.readInt();
							int aw = u_in.readInt();
							int ah = u_in.readInt();
							int ww = u_in.read();
							glint.drawRoundCellRect(id,color,x,y,w,h,aw,ah,ww);
							break;
						}
						case 19: // ellipse
						{
							IGlint.PenId id = new IGlint.PenId(u_in.readShort());
							IGlint.ColorId color = new IGlint.ColorId(u_in.readShort());
							int x = u_in.readInt();
							int y = u_in.readInt();
							int w = u_in.readInt();
							int h = u_in.readInt();
							glint.drawEllipse(id,color,x,y,w,h);
							break;
						}
						case 20: // polygon
						{
							IGlint.PenId id = new IGlint.PenId(u_in.readShort());
							IGlint.ColorId color = new IGlint.ColorId(u_in.readShort());
							int count = u_in.readInt();
							int[][] points = readPoints(u_in, count);
							int[] xp = points[0];
							int[] yp = points[1];
							glint.drawPolygon(id,color,xp,yp);
							break;
						}
						case 128: // define font
						{
							String name = u_in.readUTF();
							int style = u_in.readInt();
							int size = u_in.readInt();
							// Old-version sizes are rescaled, for example 12 becomes 240, so fonts
							// from both formats reach Font.newInstance in the same units.
							if ( oldVersion ) size *= 20;
							Font font = Font.newInstance(name,style,size);
							glint.defineFont(font);
							break;
						}
						case 129: // define embedded font
						{
							String name = u_in.readUTF();
							int style = u_in.readInt();
							int size = u_in.readInt();
							if ( oldVersion ) size *= 20;
							int fontLength = u_in.readInt();
							// The embedded font data is length-prefixed and read in bounded chunks
							// by readBytes.
							byte[] fontBuf = readBytes(u_in, fontLength);
							Font font = Font.newInstance(name,fontBuf,style,size);
							glint.defineFont(font);
							break;
						}
						case 130: // derive font with new style and size
						{
							short id = u_in.readShort();
							// Derivation looks up a font that must already have been defined
							// earlier in this stream, then registers the derived copy as a new
							// font.
							Font font = glint.getFont(new IGlint.FontId(id));
							int style = u_in.readInt();
							int size = u_in.readInt();
							if ( oldVersion ) size *= 20;
							font = Font.newInstance(font,style,size);
							glint.defineFont(font);
							break;
						}
						case 132: // define color
						{
							int rgb = u_in.readInt();
							Color color = Color.newInstance(rgb);
							glint.defineColor(color);
							break;
						}
						case 133: // define image from ARGB pixels
						{
							int w = u_in.readInt();
							int h = u_in.readInt();
							int len = u_in.readInt();
							// The pixel count is read separately from the dimensions. The check
							// below, done in long arithmetic so a large w*h cannot overflow, makes
							// sure setRGB has at least w*h pixels, with each row w pixels long.
							int[] pixels = readInts(u_in, len);
							if (w <= 0 || h <= 0 || (long) w * h > pixels.length)
								throw new GlintException("Invalid image size " + w + "x" + h);
							BufferedImage img = new BufferedImage(w,h,BufferedImage.TYPE_INT_ARGB);
							img.setRGB(0,0,w,h,pixels,0,w);
							// One counter serves both image opcodes, so images are named image0,
							// image1 and so on in the order they are defined.
							String imgName = "image" + imgNum++;
							Image image = Image.getInstance(img,imgName);
							glint.defineImage(image);
							break;
						}
						case 134: // define image from encoded bytes
						{
							int len = u_in.readInt();
							byte[] imgData = readBytes(u_in, len);
							String imgName = "image" + imgNum++;
							Image image = Image.getInstance(imgData,imgName);
							glint.defineImage(image);
							break;
						}
						case 135: // define pen
						{
							short colorId = u_in.readShort();
							short width = u_in.readShort();
							int style = u_in.read();
							// The pen's color id must refer to a color defined earlier in the
							// stream; width is a short and style is one unsigned byte.
							glint.definePen(
								new Pen(glint.getColor(new IGlint.ColorId(colorId)),width,style));
							break;
						}
						case 136: // define string
						{
							// Takes no operands; later set-string opcodes address the defined
							// string by id.
							glint.defineString();
							break;
						}
						case 137: // set string
						{
							short id = u_in.readShort();
							String s = u_in.readUTF();
							glint.setString(new IGlint.StringId(id),s);
							break;
						}
						case 80: // image
						{
							IGlint.ImageId id = new IGlint.ImageId(u_in.readShort());
							int x = u_in.readInt();
							int y = u_in.readInt();
							glint.drawImage(id,x,y);
							break;
						}
						case 81: // scaled image
						{
							IGlint.ImageId id = new IGlint.ImageId(u_in.readShort());
							int x = u_in.readInt();
							int y = u_in.readInt();
							int w = u_in.readInt();
							int h = u_in.readInt();
							glint.drawScaledImage(id,x,y,w,h);
							break;
						}
						case 82: // image subset
						{
							IGlint.ImageId id = new IGlint.ImageId(u_in.readShort());
							int x = u_in.readInt();
							int y = u_in.readInt();
							int u = u_in.readInt();
							int v = u_in.readInt();
							int w = u_in.readInt();
							int h = u_in.readInt();
							glint.drawSubImage(id,x,y,u,v,w,h);
							break;
						}
						case 83: // scaled image subset
						{
							IGlint.ImageId id = new IGlint.ImageId(u_in.readShort());
							int x = u_in.readInt();
							int y = u_in.readInt();
							int u = u_in.readInt();
							int v = u_in.readInt();
							int w = u_in.readInt();
							int h = u_in.readInt();
							int ww = u_in.readInt();
							int hh = u_in.readInt();
							glint.drawScaledSubImage(id,x,y,u,v,w,h,ww,hh);
							break;
						}
						case 98: // URL
						{
							String url = u_in.readUTF();
							// A plain URL is set with a null target; opcode 100 later ends the
							// link region.
							glint.setURL(url, null);
							break;
						}
						case 99: // URL with target
						{
							String url = u_in.readUTF();
							String target = u_in.readUTF();
							glint.setURL(url, target);
							break;
						}
						case 100: // end URL
						{
							glint.resetURL();
							break;
						}
						case 101: // push clip
						{
							int x = u_in.readInt();
							int y = u_in.readInt();
							int w = u_in.readInt();
							int h = u_in.readInt();
							// Clips are pushed and popped by separate opcodes, so the stream is
							// expected to balance each push with a pop.
							glint.pushClip(x, y, w, h);
							break;
						}
						case 102: // pop clip
						{
							glint.popClip();
							break;
						}
						case 103: // push round clip
						{
							int x = u_in.readInt();
							int y = u_in.readInt();
							int w = u_in.readInt();
							int h = u_in.readInt();
							int arcW = u_in.readInt();
							int arcH = u_in.readInt();
							int cellWidth = u_in.read();
							// The rounded clip carries arc sizes plus a one-byte cell width, and
							// uses the same pushClip name with more arguments.
							glint.pushClip(x, y, w, h, arcW, arcH, cellWidth);
							break;
						}
						case 97: // set origin
						{
							int newX = u_in.readInt();
							int newY = u_in.readInt();
							// Setting the origin replaces it outright, while opcode 96 shifts it
							// relative to the current one.
							glint.setOrigin(newX, newY);
							break;
						}
						case 96: // offset origin
						{
							int offsetX = u_in.readInt();
							int offsetY = u_in.readInt();
							glint.offsetOrigin(offsetX, offsetY);
							break;
						}
						case 112: // text, mode 1
						{
							IGlint.FontId fontId = new IGlint.FontId(u_in.readShort());
							IGlint.ColorId colorId = new IGlint.ColorId(u_in.readShort());
							int xp = u_in.readInt();
							int yp = u_in.readInt();
							// Opcodes 112 to 114 share one layout and differ only in the mode
							// passed to drawText.
							int mode = 1;
							String text = u_in.readUTF();
							glint.drawText(fontId, colorId, xp, yp, mode, text);
							break;
						}
						case 113: // text, mode 2
						{
							IGlint.FontId fontId = new IGlint.FontId(u_in.readShort());
							IGlint.ColorId colorId = new IGlint.ColorId(u_in.readShort());
							int xp = u_in.readInt();
							int yp = u_in.readInt();
							int mode = 2;
							String text = u_in.readUTF();
							glint.drawText(fontId, colorId, xp, yp, mode, text);
							break;
						}
						case 114: // text, mode 3
						{
							IGlint.FontId fontId = new IGlint.FontId(u_in.readShort());
							IGlint.ColorId colorId = new IGlint.ColorId(u_in.readShort());
							int xp = u_in.readInt();
							int yp = u_in.readInt();
							int mode = 3;
							String text = u_in.readUTF();
							glint.drawText(fontId, colorId, xp, yp, mode, text);
							break;
						}
						case 115: // rotated text, mode 1
						{
							IGlint.FontId fontId = new IGlint.FontId(u_in.readShort());
							IGlint.ColorId colorId = new IGlint.ColorId(u_in.readShort());
							int xp = u_in.readInt();
							int yp = u_in.readInt();
							int mode = 1;
							// For rotated text the angle int sits between the position and the UTF
							// text.
							int angle = u_in.readInt();
							String text = u_in.readUTF();
							glint.drawRotatedText(fontId, colorId, xp, yp, mode, angle, text);
							break;
						}
						case 116: // rotated text, mode 2
						{
							IGlint.FontId fontId = new IGlint.FontId(u_in.readShort());
							IGlint.ColorId colorId = new IGlint.ColorId(u_in.readShort());
							int xp = u_in.readInt();
							int yp = u_in.readInt();
							int mode = 2;
							int angle = u_in.readInt();
							String text = u_in.readUTF();
							glint.drawRotatedText(fontId, colorId, xp, yp, mode, angle, text);
							break;
						}
						case 117: // rotated text, mode 3
						{
							IGlint.FontId fontId = new IGlint.FontId(u_in.readShort());
							IGlint.ColorId colorId = new IGlint.ColorId(u_in.readShort());
							int xp = u_in.readInt();
							int yp = u_in.readInt();
							int mode = 3;
							int angle = u_in.readInt();
							String text = u_in.readUTF();
							glint.drawRotatedText(fontId, colorId, xp, yp, mode, angle, text);
							break;
						}
						case 118: // justified text
						{
							IGlint.FontId fontId = new IGlint.FontId(u_in.readShort());
							IGlint.ColorId colorId = new IGlint.ColorId(u_in.readShort());
							int xp = u_in.readInt();
							int yp = u_in.readInt();
							// Justified text carries a target width before its text, and the
							// rotated form adds an angle after that width.
							int width = u_in.readInt();
							String text = u_in.readUTF();
							glint.drawJustifiedText(fontId, colorId, xp, yp, width, text);
							break;
						}
						case 119: // rotated justified text
						{
							IGlint.FontId fontId = new IGlint.FontId(u_in.readShort());
							IGlint.ColorId colorId = new IGlint.ColorId(u_in.readShort());
							int xp = u_in.readInt();
							int yp = u_in.readInt();
							int width = u_in.readInt();
							int angle = u_in.readInt();
							String text = u_in.readUTF();
							glint.drawRotatedJustifiedText(fontId, colorId, xp, yp, width, angle, text);
							break;
						}
						case 120: // RTF text
						{
							int x = u_in.readInt();
							int y = u_in.readInt();
							int w = u_in.readInt();
							int h = u_in.readInt();
							// RTF content is read as a single modified UTF-8 string, so its
							// encoded form is limited to 65535 bytes by readUTF.
							String text = u_in.readUTF();
							glint.drawRTF(x, y, w, h, text);
							break;
						}
					}
				}
			}
			finally
			{
				// Runs even after an exception, undoing the caller's offset so the target's origin
				// is restored. A flush is issued only when a header was read, because only then
				// did this call initialise the target.
				glint.offsetOrigin(-x_offset,-y_offset);
				if (hasHeader)
					glint.flush();
			}
		}
		catch (IOException e) { throw new GlintException("IOException: " + e); }
	}

}
