package com.alvator.glint;

import com.alvator.arch.ElxLoggerJ;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
A glint merge filter.  The merge filter re-writes all of the glint
handle identifiers into its own numbering and forwards the drawing
calls, with the handles mapped back, to the next glint in the chain.
*/

public class GlintMerger implements IGlint {

/** Create a merger */
public GlintMerger()
	{}

/** Create a merger for a given glint
@param g The next glint in the chain.
*/
public GlintMerger(IGlint g)
	{ m_Next = g; }

/** Get the next glint in the chain */
public IGlint getNext()
	{ return(m_Next); }

/** Set the next glint in the chain */
public void setNext(IGlint g)
	{ m_Next = g; }

/** Initialize the glint
@param width target device width
@param height target device height
@param orientation target device orientation
*/
public void init(int width, int height, int orientation) {
	// Handle maps are rebuilt on every init, so ids from an earlier run must not be used after
	// init.
	m_PenMap.clear();
	m_ColorMap.clear();
	m_ImageMap.clear();
	m_FontMap.clear();
	m_Width = width;
	m_Height = height;
	m_Orientation = orientation;
	// A new manager restarts local numbering; define calls before the first init have no manager
	// to number into.
	m_ResourceManager = new MergeResourceManager();
	}

/** Define a font using this method
@param f The font to define
*/
public FontId defineFont(Font f) {
	// The local id is taken first and the next glint is always asked too, even when the font is a
	// duplicate. The pair is then stored, replacing any earlier target id for that local id.
	FontId id = m_ResourceManager.defineFont(f);
	FontId id2 = m_Next.defineFont(f);
	m_FontMap.put(id,id2);
	m_Log.debug("Font map " + id.id + "->" + id2.id);
	// Callers only ever see local ids; the drawing calls translate them back through the maps.
	return(id);
	}

/** Define a color using this method
@param c The color to define
*/
public ColorId defineColor(Color c) {
	// Colors with equal RGB share one local id, while each call still reaches the next glint.
	ColorId id = m_ResourceManager.defineColor(c);
	ColorId id2 = m_Next.defineColor(c);
	m_ColorMap.put(id,id2);
	m_Log.debug("Color map " + id.id + "->" + id2.id);
	return(id);
	}

/** Define a image using this method
@param i The image to define
*/
public ImageId defineImage(Image i) {
	// An image whose id key is null gets a new local id on every call, so its map entry is never
	// shared.
	ImageId id = m_ResourceManager.defineImage(i);
	ImageId id2 = m_Next.defineImage(i);
	m_ImageMap.put(id,id2);
	m_Log.debug("Image map " + id.id + "->" + id2.id);
	return(id);
	}

/** Define a pen using this method
@param p The pen to define
*/
public PenId definePen(Pen p) {
	// Pens that match on color, width and style share one local id.
	PenId id = m_ResourceManager.definePen(p);
	PenId id2 = m_Next.definePen(p);
	m_PenMap.put(id,id2);
	m_Log.debug("Pen map " + id.id + "->" + id2.id);
	return(id);
	}

/** Register a string expression. This can be set using the
setString() method.
*/
public StringId defineString() {
	// Strings are never deduplicated; each call gives a fresh pair of ids.
	StringId id = m_ResourceManager.defineString();
	StringId id2 = m_Next.defineString();
	m_StringMap.put(id,id2);
	m_Log.debug("String map " + id.id + "->" + id2.id);
	return(id);
	}

/** Set string identifier to a character string
@param s The handle identifier for a string
@param c the string */
public void setString(StringId s, String c) {
	// The local copy is updated first, so getString here returns the new text. A local id with no
	// map entry gives null to the next glint.
	m_ResourceManager.setString(s,c);
	StringId id = m_StringMap.get(s);
	m_Next.setString(id,c);
	}

/** Get the font associated with id
@param id The font identifier
*/
public Font getFont(FontId id)
	{ return(m_ResourceManager.getFont(id)); }

/** Get the color associated with id
@param id The color identifier
*/
public Color getColor(ColorId id)
	{ return(m_ResourceManager.getColor(id)); }

/** Get the image associated with id
@param id The image identifier
*/
public Image getImage(ImageId id)
	{ return(m_ResourceManager.getImage(id)); }

/** Get the pen associated with id
@param id The pen identifier
*/
public Pen getPen(PenId id)
	{ return(m_ResourceManager.getPen(id)); }

/** Get the string associated with the expression
@param id The expression identifier
*/
public String getString(StringId id)
	{ return(m_ResourceManager.getString(id)); }

/** Return the current viewport width. */
public int getWidth()
	{ return(m_Width); }

/** Return the current viewport height. */
public int getHeight()
	{ return(m_Height); }

/** Return the current viewport orientation. */
public int getOrientation()
	{ return(m_Orientation); }

/** Modify coordinate origin
@param dx Offset in X
@param dy Offset in Y
*/
public void offsetOrigin(int dx, int dy)
	{ m_Next.offsetOrigin(dx,dy); }

/** Modify coordinate origin
@param x New origin in X
@param y New origin in Y
*/
public void setOrigin(int x, int y)
	{ m_Next.setOrigin(x,y); }

/** Get origin X */
public int getOriginX()
	{ return(m_Next.getOriginX()); }

/** Get origin Y */
public int getOriginY()
	{ return(m_Next.getOriginY()); }

/** Set click-ability URL for area
@param url The URL (use null to turn off clicking)
@param target Optional target for the click (if null use default)
*/
public void setURL(String url, String target)
	{ m_Next.setURL(url,target); }

/** Reset click-ability */
public void resetURL()
	{ m_Next.resetURL(); }

/** Draw a line from x1,y1 to x2,y2 using Pen p
@param pId The Pen identifier
@param x1 The starting point X
@param y1 The starting point Y
@param x2 The ending point X
@param y2 The ending point Y
*/
public void drawLine(PenId pId, int x1, int y1, int x2, int y2)
	{ m_Next.drawLine(mapPen(pId),x1,y1,x2,y2); }

/** Draw a connected line between the xPoints, yPoints using Pen p
@param pId The Pen identifier
@param xPoints The starting point X's
@param yPoints The starting point Y's
*/
public void drawPolyline(PenId pId, int xPoints[], int yPoints[])
	{ m_Next.drawPolyline(mapPen(pId),xPoints,yPoints); }

/** Draw a rectangle at x,y with width,height using Pen p
@param pId The line/line color Pen identifier
@param cId The fill color identifier
@param x The starting point X
@param y The starting point Y
@param width The rectangle width
@param height The rectangle height
*/
public void drawRect(PenId pId, ColorId cId, int x, int y,
	int width, int height)
	{ m_Next.drawRect(mapPen(pId),mapColor(cId),x,y,width,height); }

/** Draw a rectangle control at x,y with width and height
@param pId The line/line color Pen identifier
@param cId The fill color identifier
@param x The starting point X of the region
@param y The starting point Y of the region
@param width The rectangle region width
@param height The rectangle region height
@param radius The radius of the corner
*/
public void drawCellRect(PenId pId, ColorId cId, int x, int y,
	int width, int height, int radius)
	{ m_Next.drawCellRect(mapPen(pId),mapColor(cId),x,y,
		width,height,radius); }

/** Draw a rounded rectangle at x,y with width,height using Pen p
@param pId The line/line color Pen identifier
@param cId The fill color identifier
@param x The starting point X
@param y The starting point Y
@param width The rectangle width
@param height The rectangle height
@param arcWidth The horizontal diameter of the arc at the four corners
@param arcHeight The vertical diameter of the arc at the four corners
*/
public void drawRoundRect(PenId pId, ColorId cId, int x, int y,
	int width, int height, int arcWidth, int arcHeight)
	{ m_Next.drawRoundRect(mapPen(pId),mapColor(cId),x,y,
		width,height,arcWidth,arcHeight); }

/** Draw a round rectangle control at x,y with width and height
@param pId The line/line color Pen identifier
@param cId The fill color identifier
@param x The starting point X of the region
@param y The starting point Y of the region
@param width The rectangle region width
@param height The rectangle region height
@param arcWidth The horizontal diameter of the arc at the four corners
@param arcHeight The vertical diameter of the arc at the four corners
@param radius The radius of the corner
*/
public void drawRoundCellRect(PenId pId, ColorId cId, int x, int y,
	int width, int height, int arcWidth, int arcHeight, int radius)
	{ m_Next.drawRoundCellRect(mapPen(pId),mapColor(cId),
		x,y,width,height,arcWidth,arcHeight,radius); }

/** Draw an ellipse at x,y with width,height using Pen p
@param pId The line/line color Pen identifier
@param cId The fill color identifier
@param x The bounding box starting point X
@param y The bounding box starting point Y
@param width The ellipse width (diameter)
@param height The ellipse height (diameter)
*/
public void drawEllipse(PenId pId, ColorId cId, int x, int y, int width,
	int height)
	{ m_Next.drawEllipse(mapPen(pId),mapColor(cId),x,y,width,height); }

/** Draw a closed figure between the xPoints, yPoints
@param pId The line/line color Pen identifier
@param cId The fill color identifier
@param xPoints The starting point X's
@param yPoints The starting point Y's
*/
public void drawPolygon(PenId pId, ColorId cId, int xPoints[],
	int yPoints[])
	{ m_Next.drawPolygon(mapPen(pId),mapColor(cId),xPoints,yPoints); }

/** Draw an image to the position indicated
@param iid The image identifier
@param x The left most X
@param y The right most Y
*/
public void drawImage(ImageId iid, int x, int y) {
	m_Next.drawImage(mapImage(iid),x,y);
	}

/** Draw an image to the rectangular area indicated
@param iid The image identifier
@param x The left most X
@param y The right most Y
@param width The scaled width
@param height The scaled height
*/
public void drawScaledImage(ImageId iid, int x, int y,
	int width, int height) {
	m_Next.drawScaledImage(mapImage(iid),x,y,width,height);
	}

/** Draw a part of image in src rectangle to the position indicated
@param iid The image identifier
@param x The left most X
@param y The right most Y
@param srcX The source X coordinate
@param srcY The source Y coordinate
@param srcWidth The source width
@param srcHeight The source height
*/
public void drawSubImage(ImageId iid, int x, int y, int srcX, int srcY,
	int srcWidth, int srcHeight) {
	m_Next.drawSubImage(mapImage(iid),x,y,srcX,srcY,srcWidth,srcHeight);
	}

/** Draw a part of image in src rectangle to the rectangular area indicated
@param iid The image identifier
@param x The left most X
@param y The right most Y
@param width The scaled width
@param height The scaled height
@param srcX The source X coordinate
@param srcY The source Y coordinate
@param srcWidth The source width
@param srcHeight The source height
*/
public void drawScaledSubImage(ImageId iid, int x, int y, int width,
	int height, int srcX, int srcY, int srcWidth, int srcHeight) {
	m_Next.drawScaledSubImage(mapImage(iid),x,y,width,height,
		srcX,srcY,srcWidth,srcHeight);
	}

/** Draw a character string using Font f, Color c, and location
@param fId The Font identifier
@param cId The Color identifier
@param x0 The starting point X
@param y0 The starting point Y
@param width The total width
@param s The string to draw.
*/
public void drawText(FontId fId, ColorId cId, int x0, int y0,
	int width, String s)
	{ m_Next.drawText(mapFont(fId),mapColor(cId),x0,y0,width,s); }

/** Draw a character string using Font f, Color c, and location
over the width indicated. If the string is shorter than the width
provided, stretch the spaces.
@param fId The Font identifier
@param cId The Color identifier
@param x The extrapolated left offset
@param y The starting point Y
@param width The total width
@param s The string to draw.
*/
public void drawJustifiedText(FontId fId, ColorId cId, int x, int y,
	int width, String s)
	{ m_Next.drawJustifiedText(mapFont(fId),mapColor(cId),x,y,width,s); }

/**Draw a character string using Font f, Color c, at angle,
and location provided
@param fId The Font identifier
@param cId The Color identifier
@param x0 The starting point X
@param y0 The starting point Y
@param width The total width
@param angle The angle (in degrees) to draw
@param s The string to draw
*/
public void drawRotatedText(FontId fId, ColorId cId, int x0,
	int y0, int width, int angle, String s)
	{ m_Next.drawRotatedText(mapFont(fId),mapColor(cId),x0,y0,width,
		angle,s); }

/** Draw a character string using Font f, Color c, at angle, and location
over the width indicated. If the string is shorter than the width provided,
stretch the spaces.
@param fId The Font identifier
@param cId The Color identifier
@param x The extrapolated left offset
@param y The starting point Y
@param width The total width
@param angle The angle (in degrees) to draw
@param s The Text string to draw.
*/
public void drawRotatedJustifiedText(FontId fId, ColorId cId,
	int x, int y, int width, int angle, String s) {
	m_Next.drawRotatedJustifiedText(mapFont(fId),mapColor(cId),
		x,y,width,angle,s);
	}

/**Draw a RTF string at the specified location.
@param x The starting point X
@param y The starting point Y
@param width The total width
@param height The total height
@param s The RTF string to draw.
*/
public void drawRTF(int x, int y, int width, int height, String s)
	{ m_Next.drawRTF(x,y,width,height,s); }

/** Establish a clipping rectangle at x,y with width,height
@param x0 Clip left edge
@param y0 Clip top edge
@param width Clip width
@param height Clip height
*/
public void pushClip(int x0, int y0, int width, int height)
	{ m_Next.pushClip(x0,y0,width,height); }

/** Establish a clipping area at x,y with width,height
@param x Clip left edge
@param y Clip top edge
@param width Clip width
@param height Clip height
@param arcWidth The horizontal diameter of the arc at the four corners
@param arcHeight The vertical diameter of the arc at the four corners
@param radius The corner radius
*/
public void pushClip(int x, int y, int width, int height,
	int arcWidth, int arcHeight, int radius)
	{ m_Next.pushClip(x,y,width,height,arcWidth,arcHeight,radius); }

/** Remove the current clip */
public void popClip()
	{ m_Next.popClip(); }

/** Flushing is not forwarded by the merger. */
public void flush() {}

/** Map pen handle to target space */
protected PenId mapPen(PenId pId) {
	// Id 0 is the NONE pen reserved by the manager and never put in the map. It is passed through
	// as is, so the next glint must treat 0 as NONE too.
	if (pId.id == 0)
		return(pId);
	// Lookup depends on the equality of the id objects, not on identity.
	PenId id2 = m_PenMap.get(pId);
	if (id2 == null)
		m_Log.error("No pen matches " + pId.id);
	// A missing mapping is logged but null is still returned and forwarded to the draw call.
	return(id2);
	}

/** Map color handle to target space */
protected ColorId mapColor(ColorId cId) {
	// Id 0 is the reserved NONE color, passed through unmapped like the NONE pen.
	if (cId.id == 0)
		return(cId);
	ColorId id2 = m_ColorMap.get(cId);
	if (id2 == null)
		m_Log.error("No color matches " + cId.id);
	return(id2);
	}

/** Map font handle to target space */
protected FontId mapFont(FontId fId) {
	// Fonts have no reserved id, so every font id must have been defined through this merger.
	FontId id2 = m_FontMap.get(fId);
	if (id2 == null) {
		m_Log.error("No font matches " + fId.id);
		// The whole font map is listed at debug level to show which ids exist.
		dumpFonts();
		}
	return(id2);
	}

/** Dump the font map */
protected void dumpFonts() {
	m_Log.debug("Available fonts are:");
	for (FontId fid : m_FontMap.keySet()) {
		FontId fid2 = m_FontMap.get(fid);
		m_Log.debug(fid.id + "->" + fid2.id);
		}
	m_Log.debug("End of Font Map");
	}

/** Map image handle to target space */
protected ImageId mapImage(ImageId iId) {
	// Images have no reserved id; an unknown id is logged and null is forwarded.
	ImageId id2 = m_ImageMap.get(iId);
	if (id2 == null)
		m_Log.error("No image matches " + iId.id);
	return(id2);
	}

// **********************************************************
// Private Classes
// **********************************************************

/** Resource manager preserves numbers in order */
private static class MergeResourceManager
implements IResourceManager, GraphicsCodes {

	/**
	 * Pen and color slot 0 are filled here, so the first defined pen or color gets id 1.
	 */
	public MergeResourceManager() {
		initConstants();
		}

	private void initConstants() {
		// Pen.NONE is keyed by its color, width and style, so an equal pen defined later reuses id
		// 0.
		m_PenMap.put(getKey(Pen.NONE),new IGlint.PenId(0));
		m_PenList.add(Pen.NONE);
		// Color.NONE has the fixed key "None", which no RGB string can equal.
		m_ColorMap.put(getKey(Color.NONE),new IGlint.ColorId(0));
		m_ColorList.add(Color.NONE);
		}

	public IGlint.FontId defineFont(Font f) {
		String key = getKey(f);
		IGlint.FontId id = m_FontMap.get(key);
		if (id == null) {
			// Ids are list positions, so they stay dense and in definition order, for example the
			// third new font gets id 2.
			id = new IGlint.FontId(m_FontList.size());
			m_FontMap.put(key,id);
			m_FontList.add(f);
			}
		return(id);
		}

	public IGlint.ColorId defineColor(Color c) {
		String key = getKey(c);
		IGlint.ColorId id = m_ColorMap.get(key);
		if (id == null) {
			id = new IGlint.ColorId(m_ColorList.size());
			m_ColorMap.put(key,id);
			m_ColorList.add(c);
			}
		return(id);
		}

	public IGlint.ImageId defineImage(Image i) {
		String key = getKey(i);
		IGlint.ImageId id = m_ImageMap.get(key);
		if (id == null) {
			// The list grows even for a null key, so the position stays in step with the id.
			id = new IGlint.ImageId(m_ImageList.size());
			if (key != null)
				m_ImageMap.put(key,id);
			m_ImageList.add(i);
			}
		return(id);
		}

	public IGlint.PenId definePen(Pen p) {
		String key = getKey(p);
		IGlint.PenId id = m_PenMap.get(key);
		if (id == null) {
			id = new IGlint.PenId(m_PenList.size());
			m_PenMap.put(key,id);
			m_PenList.add(p);
			}
		return(id);
		}

	public IGlint.StringId defineString() {
		// The slot starts as an empty string until setString fills it.
		IGlint.StringId id = new IGlint.StringId(m_StringList.size());
		m_StringList.add("");
		return(id);
		}

	/**
	 * The id must come from defineString; a larger index makes the list throw.
	 */
	public void setString(IGlint.StringId id, String s)
		{ m_StringList.set(id.id,s); }
			
	/**
	 * Lookups index the list directly, so an id not made by this manager throws rather than
	 * returning null.
	 */
	public Font getFont(IGlint.FontId id)
		{ return(m_FontList.get(id.id)); }

	public Color getColor(IGlint.ColorId id)
		{ return(m_ColorList.get(id.id)); }

	public Image getImage(IGlint.ImageId id)
		{ return(m_ImageList.get(id.id)); }

	public Pen getPen(IGlint.PenId id)
		{ return(m_PenList.get(id.id)); }

	public String getString(IGlint.StringId id)
		{ return(m_StringList.get(id.id)); }

	public int getFontCount()
		{ return(m_FontList.size()); }

	public int getColorCount()
		{ return(m_ColorList.size()); }

	public int getImageCount()
		{ return(m_ImageList.size()); }

	public int getPenCount()
		{ return(m_PenList.size()); }

	public int getStringCount()
		{ return(m_StringList.size()); }

	/**
	 * The key is name, size and style joined by '|', for example "Serif|12|1". Fonts equal in
	 * these three share one id.
	 */
	private String getKey(Font f) {
		StringBuffer b = new StringBuffer();
		b.append(f.getName());
		b.append('|');
		b.append(f.getSize());
		b.append('|');
		b.append(f.getStyle());
		return(b.toString());
		}

	private String getKey(Color c) {
		if (c == Color.NONE)
			return("None");
		// The RGB int as decimal text, so colors differ here only if their getRGB values differ.
		return(Integer.toString(c.getRGB()));
		}

	private String getKey(Image i) {
		// The image's own id is the key; images with the same id share one local id.
		return(i.getId());
		}

	/**
	 * The key is color RGB, width and style joined by '|', for example "-16777216|2|0".
	 */
	private String getKey(Pen p) {
		StringBuffer b = new StringBuffer();
		b.append(p.getColor().getRGB());
		b.append('|');
		b.append(p.getWidth());
		b.append('|');
		b.append(p.getStyle());
		return(b.toString());
		}

	/**
	 * Keys map to ids for deduplication, and the lists map ids back to objects by position.
	 */
	private Map<String,IGlint.FontId> m_FontMap
		= new HashMap<String,IGlint.FontId>();
	private Map<String,IGlint.ColorId> m_ColorMap
		= new HashMap<String,IGlint.ColorId>();
	private Map<String,IGlint.ImageId> m_ImageMap
		= new HashMap<String,IGlint.ImageId>();
	private Map<String,IGlint.PenId> m_PenMap
		= new HashMap<String,IGlint.PenId>();
	private List<Font> m_FontList = new ArrayList<Font>();
	private List<Color> m_ColorList = new ArrayList<Color>();
	private List<Image> m_ImageList = new ArrayList<Image>();
	private List<Pen> m_PenList = new ArrayList<Pen>();
	private List<String> m_StringList = new ArrayList<String>();
	}


// **********************************************************
// Private Data
// **********************************************************

private IResourceManager m_ResourceManager;
/**
 * These maps turn local ids into the next glint's ids; they are filled only by the define methods.
 */
private final Map<IGlint.PenId,IGlint.PenId> m_PenMap
	= new HashMap<IGlint.PenId,IGlint.PenId>();
private final Map<IGlint.ColorId,IGlint.ColorId> m_ColorMap
	= new HashMap<IGlint.ColorId,IGlint.ColorId>();
private final Map<IGlint.FontId,IGlint.FontId> m_FontMap
	= new HashMap<IGlint.FontId,IGlint.FontId>();
private final Map<IGlint.ImageId,IGlint.ImageId> m_ImageMap
	= new HashMap<IGlint.ImageId,IGlint.ImageId>();
private final Map<IGlint.StringId,IGlint.StringId> m_StringMap
	= new HashMap<IGlint.StringId,IGlint.StringId>();
private IGlint m_Next;
private int m_Width;
private int m_Height;
private int m_Orientation;
static private final ElxLoggerJ m_Log
	= ElxLoggerJ.getLogger(GlintMerger.class);
}
