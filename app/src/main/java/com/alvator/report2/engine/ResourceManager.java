package com.alvator.report2.engine;

import com.alvator.glint.Color;
import com.alvator.glint.Font;
import com.alvator.glint.GraphicsCodes;
import com.alvator.glint.IGlint;
import com.alvator.glint.IResourceManager;
import com.alvator.glint.Image;
import com.alvator.glint.Pen;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The ResourceManager class is responsible for coordinating
 * all the resources used during the rendering (and filtering)
 * (fonts, colors, images, pens and strings).
 */
public class ResourceManager implements IResourceManager, GraphicsCodes {
	// Build a ResourceManager instance
	protected ResourceManager() {
		initConstants();
	}
	// Create resources for the default constants used in the rendering stream
	private void initConstants() {
		// Id 0 is reserved for the "none" pen and colour, so defined ones start at 1.
		m_PenMap.put(getKey(Pen.NONE), new IGlint.PenId(0));
		m_PenList.add(Pen.NONE);
		m_ColorMap.put(getKey(Color.NONE), new IGlint.ColorId(0));
		m_ColorList.add(Color.NONE);
	}
	/**
	 * Define a new Font
	 * 
	 * @param font
	 *            The font to be defined
	 * @return The id to use in the glint stream
	 */
	@Override
	public IGlint.FontId defineFont(Font font) {
		final String key = getKey(font);
		IGlint.FontId id = m_FontMap.get(key);
		if (id == null) {
			// Ids are list positions, so an id stays valid only while the list is append-only.
			id = new IGlint.FontId(m_FontList.size());
			m_FontMap.put(key, id);
			m_FontList.add(font);
		}
		return id;
	}
	/**
	 * Define a new Color
	 * 
	 * @param color
	 *            The color to be defined
	 * @return The id to use in the glint stream
	 */
	@Override
	public IGlint.ColorId defineColor(Color color) {
		final String key = getKey(color);
		IGlint.ColorId id = m_ColorMap.get(key);
		if (id == null) {
			id = new IGlint.ColorId(m_ColorList.size());
			m_ColorMap.put(key, id);
			m_ColorList.add(color);
		}
		return id;
	}
	/**
	 * Define a new Image
	 * 
	 * @param image
	 *            The image to be defined
	 * @return The id to use in the glint stream
	 */
	@Override
	public IGlint.ImageId defineImage(Image image) {
		final String key = getKey(image);
		IGlint.ImageId id = m_ImageMap.get(key);
		if (id == null) {
			id = new IGlint.ImageId(m_ImageList.size());
			// Images with a null id are not shared; each such define adds a new entry.
			if (key != null) {
				m_ImageMap.put(key, id);
			}
			m_ImageList.add(image);
		}
		return id;
	}
	/**
	 * Define a new Pen
	 * 
	 * @param pen
	 *            The pen to be defined
	 * @return The id to use in the glint stream
	 */
	@Override
	public IGlint.PenId definePen(Pen pen) {
		final String key = getKey(pen);
		IGlint.PenId id = m_PenMap.get(key);
		if (id == null) {
			id = new IGlint.PenId(m_PenList.size());
			m_PenMap.put(key, id);
			m_PenList.add(pen);
		}
		return id;
	}
	/**
	 * Define a new dynamic string
	 * 
	 * @return The id to use in the glint stream
	 */
	@Override
	public IGlint.StringId defineString() {
		final IGlint.StringId id = new IGlint.StringId(m_StringList.size());
		// Each call adds a new empty slot; strings are never shared by value.
		m_StringList.add("");
		return id;
	}
	/**
	 * Set string contents
	 * 
	 * @param id
	 *            The string id
	 * @param value
	 *            The string to store
	 */
	@Override
	public void setString(IGlint.StringId id, String value) {
		// The id must come from defineString, or the list index is out of range.
		m_StringList.set(id.id, value);
	}
	/**
	 * Retrieve the specified font
	 * 
	 * @param id
	 *            The font id
	 * @return The font object
	 */
	@Override
	public Font getFont(IGlint.FontId id) {
		return m_FontList.get(id.id);
	}
	/**
	 * Retrieve the specified color
	 * 
	 * @param id
	 *            The color id
	 * @return The color object
	 */
	@Override
	public Color getColor(IGlint.ColorId id) {
		return m_ColorList.get(id.id);
	}
	/**
	 * Retrieve the specified image
	 * 
	 * @param id
	 *            The image id
	 * @return The image object
	 */
	@Override
	public Image getImage(IGlint.ImageId id) {
		return m_ImageList.get(id.id);
	}
	/**
	 * Retrieve the specified pen
	 * 
	 * @param id
	 *            The pen id
	 * @return The pen object
	 */
	@Override
	public Pen getPen(IGlint.PenId id) {
		return m_PenList.get(id.id);
	}
	/**
	 * Retrieve the specified string
	 * 
	 * @param id
	 *            The string id
	 * @return The string value
	 */
	@Override
	public String getString(IGlint.StringId id) {
		return m_StringList.get(id.id);
	}
	/**
	 * @return The number of fonts currently defined
	 */
	@Override
	public int getFontCount() {
		return m_FontList.size();
	}
	/**
	 * @return The number of colors currently defined
	 */
	@Override
	public int getColorCount() {
		return m_ColorList.size();
	}
	/**
	 * @return The number of images currently defined
	 */
	@Override
	public int getImageCount() {
		return m_ImageList.size();
	}
	/**
	 * @return The number of pens currently defined
	 */
	@Override
	public int getPenCount() {
		return m_PenList.size();
	}
	/**
	 * @return The number of strings currently defined
	 */
	@Override
	public int getStringCount() {
		return m_StringList.size();
	}
	// Compute a key for a given font
	private String getKey(Font font) {
		StringBuffer sb = new StringBuffer();
		sb.append(font.getName());
		sb.append('|');
		sb.append(font.getSize());
		sb.append('|');
		sb.append(font.getStyle());
		return sb.toString();
	}
	// Compute a key for a given color
	private String getKey(Color color) {
		// The "none" colour gets its own key so it never collides with a real RGB value.
		if (color == Color.NONE)
			return "None";
		// Colours with equal RGB share one id, so one of them stands for both.
		return Integer.toString(color.getRGB());
	}
	// Compute a key for a given image
	private String getKey(Image image) {
		return image.getId();
	}
	// Compute a key for a given pen
	private String getKey(Pen pen) {
		StringBuffer sb = new StringBuffer();
		// Pens with equal colour, width and style share one id.
		sb.append(pen.getColor().getRGB());
		sb.append('|');
		sb.append(pen.getWidth());
		sb.append('|');
		sb.append(pen.getStyle());
		return sb.toString();
	}

	// Root of all resource maps
	private Map<String, IGlint.FontId> m_FontMap = new HashMap<String, IGlint.FontId>();
	private Map<String, IGlint.ColorId> m_ColorMap = new HashMap<String, IGlint.ColorId>();
	private Map<String, IGlint.ImageId> m_ImageMap = new HashMap<String, IGlint.ImageId>();
	private Map<String, IGlint.PenId> m_PenMap = new HashMap<String, IGlint.PenId>();

	// Root of all resource lists
	private List<Font> m_FontList = new ArrayList<Font>();
	private List<Color> m_ColorList = new ArrayList<Color>();
	private List<Image> m_ImageList = new ArrayList<Image>();
	private List<Pen> m_PenList = new ArrayList<Pen>();
	private List<String> m_StringList = new ArrayList<String>();
}
