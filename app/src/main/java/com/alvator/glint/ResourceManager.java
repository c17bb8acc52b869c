/*
 * Assigns small integer ids to fonts, colors, images, pens and strings, and writes a tagged record
 * to a DataOutputStream the first time each resource is defined. Each kind keeps a map from a
 * derived string key to its id, which prevents duplicates, and a list whose index equals the id,
 * which the get methods read back. Ids are handed out in definition order, so records of one kind
 * appear in the stream in id order. Pens and colors start with a preset NONE entry at id 0 that is
 * never written. Stream failures are rethrown as GlintException.
 */
package com.alvator.glint;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Manager class for resources that are used in rendition.
 * <p>
 * This class holds mappings between IDs used internally and the objects that the
 * IDs represent.
 **/
public class ResourceManager implements IResourceManager, GraphicsCodes {
	/**
	 * Registers only the preset NONE entries and sets no output stream.
	 */
	protected ResourceManager() {
		initConstants();
	}
	
	public ResourceManager(OutputStream out) {
		// Wraps the stream only when needed, so a caller's DataOutputStream is written to
		// directly.
		if (out instanceof DataOutputStream)
			m_Out = (DataOutputStream)out;
		else
			m_Out = new DataOutputStream(out);
		initConstants();
	}
	
	private void initConstants() {
		
		// Putting NONE into both the map and the list makes it id 0 without writing a record, so
		// the first defined pen or color gets id 1.
		m_PenMap.put(getKey(Pen.NONE), new IGlint.PenId(0));
		m_PenList.add(Pen.NONE);
		
		m_ColorMap.put(getKey(Color.NONE), new IGlint.ColorId(0));
		m_ColorList.add(Color.NONE);
	}
	
	/**
	 * Given a font, look it up in the list.
	 * If the font is not in the list, write serialized version
	 * out to stream.  The index to the font is the order
	 * in which it was written out.
	 **/
	public IGlint.FontId defineFont(Font font) {
		// The key is name, size and style joined by '|', for example "Serif|12|1", so fonts that
		// match on these three share one id whatever their type.
		String key = getKey(font);
		IGlint.FontId id = m_FontMap.get(key);
		if (id == null) {
			try {
				int type = font.getType();
				if (type == 1) { // simple font
					m_Out.write(128);
					m_Out.writeUTF(font.getName());
					m_Out.writeInt(font.getStyle());
					m_Out.writeInt(font.getSize());
				}
				else if (type == 2) { // font given as bytes
					ConstBytes bytes = ((Font.ByteFont)font).getBytes();
					m_Out.write(129);
					m_Out.writeUTF(font.getName());
					m_Out.writeInt(font.getStyle());
					m_Out.writeInt(font.getSize());
					// The byte count is written before the bytes so a reader knows how many to
					// consume.
					m_Out.writeInt(bytes.length());
					bytes.write(m_Out);
				}
				else if (type == 3) { // font derived from an already defined base font
					m_Out.write(130);
					// The base is found by key and written as its 16-bit font id, so it must have
					// been defined before this call or a GlintException is thrown.
					String baseKey = getKey(((Font.DerivedFont)font).getBase());
					IGlint.FontId baseId = m_FontMap.get(baseKey);
					if (baseId == null)
						throw new GlintException("Undefined base font used for derivation");
					m_Out.writeShort(baseId.id);
					m_Out.writeInt(font.getStyle());
					m_Out.writeInt(font.getSize());
				}
			}
			catch (IOException ie) { throw new GlintException("defineFont", ie); }
			// The id is the list size before the add, so it equals the index the font lands at:
			// the first font gets 0, the next 1.
			id = new IGlint.FontId(m_FontList.size());
			m_FontMap.put(key, id);
			m_FontList.add(font);
		}
		return id;
	}
	
	/**
	 * Define the given color.
	 * The color is written out to the stream.
	 **/
	public IGlint.ColorId defineColor(Color color) {
		// The key is the decimal RGB value, so two Color objects with the same RGB share one id;
		// NONE has its own "None" key.
		String key = getKey(color);
		IGlint.ColorId id = m_ColorMap.get(key);
		if (id == null) {
			try {
				m_Out.write(132);
				m_Out.writeInt(color.getRGB());
			}
			catch (IOException ie) { throw new GlintException("defineColor", ie); }
			// Because NONE holds index 0, the first defined color gets id 1.
			id = new IGlint.ColorId(m_ColorList.size());
			m_ColorMap.put(key, id);
			m_ColorList.add(color);
		}
		return id;
	}
	
	/**
	 * Define an image; its data is written out to the stream.
	 * Images without an id are not cached.
	 **/
	public IGlint.ImageId defineImage(Image image) {
		String key = getKey(image);
		IGlint.ImageId id = m_ImageMap.get(key);
		if (id == null) {
			try {
				// Pixel data of type 1 is written as width, height, an int count and each int; any
				// other type is written as a byte count and raw bytes, with no dimensions.
				if (image.getDataType() == 1) { // int pixel data
					int width = image.getWidth();
					int height = image.getHeight();
					m_Out.write(133);
					m_Out.writeInt(width);
					m_Out.writeInt(height);
					int[] data = (int[])image.getData();
					m_Out.writeInt(data.length);
					for (int i = 0; i < data.length; i++)
						m_Out.writeInt(data[i]);
				}
				else {
					m_Out.write(134);
					byte[] data = (byte[])image.getData();
					m_Out.writeInt(data.length);
					m_Out.write(data);
				}
			}
			catch (IOException ie) { throw new GlintException("defineImage", ie); }
			id = new IGlint.ImageId(m_ImageList.size());
			// With a null key the map is skipped, so defining the same image again writes a new
			// record and gets a new id.
			if (key != null) m_ImageMap.put(key, id);
			m_ImageList.add(image);
		}
		return id;
	}
	
	/**
	 * Define a pen object.
	 **/
	public IGlint.PenId definePen(Pen pen) {
		// The key uses the color's RGB, the width and the style, matching the fields the record
		// writes.
		String key = getKey(pen);
		IGlint.PenId id = m_PenMap.get(key);
		if (id == null) {
			try {
				// The color is defined first so its record precedes this pen record, which refers
				// to it by id.
				IGlint.ColorId colorId = defineColor(pen.getColor());
				m_Out.write(135);
				m_Out.writeShort(colorId.id);
				// writeShort keeps the low 16 bits of the width and write keeps the low 8 bits of
				// the style.
				m_Out.writeShort(pen.getWidth());
				m_Out.write(pen.getStyle());
			}
			catch (IOException ie) { throw new GlintException("definePen", ie); }
			id = new IGlint.PenId(m_PenList.size());
			m_PenMap.put(key, id);
			m_PenList.add(pen);
		}
		
		return id;
	}
	
	/**
	 * Each getter indexes the list by the id's number, so an id not produced by this manager can
	 * throw IndexOutOfBoundsException.
	 */
	public Font getFont(IGlint.FontId id) { return m_FontList.get(id.id); }
	
	public Color getColor(IGlint.ColorId id) { return m_ColorList.get(id.id); }
	
	public Image getImage(IGlint.ImageId id) { return m_ImageList.get(id.id); }
	
	public Pen getPen(IGlint.PenId id) { return m_PenList.get(id.id); }
	
	public int getFontCount() { return m_FontList.size(); }
	
	public int getColorCount() { return m_ColorList.size(); }
	
	public int getImageCount() { return m_ImageList.size(); }
	
	public int getPenCount() { return m_PenList.size(); }
	
	/**
	 * Reserves a slot holding "" and writes only the tag; the text is sent later by setString,
	 * which refers to this index.
	 */
	public IGlint.StringId defineString() {
		IGlint.StringId id = new IGlint.StringId(m_StringList.size());
		m_StringList.add("");
		try {
			m_Out.write(136);
		}
		catch (IOException ie) { throw new GlintException("setString", ie); }
		return id;
	}
	
	public void setString(IGlint.StringId id, String string) {
		// The id must come from defineString, since List.set throws when the index is past the
		// end. writeUTF throws UTFDataFormatException, an IOException, when the encoded text
		// exceeds 65535 bytes.
		m_StringList.set(id.id, string);
		try {
			m_Out.write(137);
			m_Out.writeShort(id.id);
			m_Out.writeUTF(string);
		}
		catch (IOException ie) { throw new GlintException("setString", ie); }
	}
	
	public String getString(IGlint.StringId id) { return m_StringList.get(id.id); }
	
	public int getStringCount() { return m_StringList.size(); }
	
	private String getKey(Font font) {
		StringBuffer sbuf = new StringBuffer();
		sbuf.append(font.getName()).append('|').append(font.getSize()).append('|').append(font.getStyle());
		return sbuf.toString();
	}
	
	private String getKey(Color color) {
		if (color == Color.NONE)
			return "None";
		return Integer.toString(color.getRGB());
	}
	
	private String getKey(Image image) { return image.getId(); }
	
	private String getKey(Pen pen) {
		StringBuffer sbuf = new StringBuffer();
		sbuf.append(pen.getColor().getRGB()).append('|').append(pen.getWidth()).append('|').append(pen.getStyle());
		return sbuf.toString();
	}
	
	private DataOutputStream m_Out;
	
	/**
	 * Maps detect repeats by key; images with a null key never enter theirs.
	 */
	private final java.util.Map<String, IGlint.FontId>		m_FontMap = new java.util.HashMap<String, IGlint.FontId>();
	private final java.util.Map<String, IGlint.ColorId>	m_ColorMap = new java.util.HashMap<String, IGlint.ColorId>();
	private final java.util.Map<String, IGlint.ImageId>	m_ImageMap = new java.util.HashMap<String, IGlint.ImageId>();
	private final java.util.Map<String, IGlint.PenId>		m_PenMap = new java.util.HashMap<String, IGlint.PenId>();
	
	/**
	 * In each list the index is the id handed out for that entry.
	 */
	private final java.util.List<Font>		m_FontList = new java.util.ArrayList<Font>();
	private final java.util.List<Color>	m_ColorList = new java.util.ArrayList<Color>();
	private final java.util.List<Image>	m_ImageList = new java.util.ArrayList<Image>();
	private final java.util.List<Pen>		m_PenList = new java.util.ArrayList<Pen>();
	private final java.util.List<String>	m_StringList = new java.util.ArrayList<String>();
}
