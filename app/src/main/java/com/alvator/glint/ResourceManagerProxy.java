/*
 * Implements every resource-manager call by forwarding it unchanged to a wrapped manager and
 * returning its result, so ids, counts and stream records all come from that manager. The class is
 * not final, so a subclass can override single calls while the rest still reach the wrapped
 * manager.
 */
package com.alvator.glint;

/**
 * Proxy for Resource Manager.
 **/
public class ResourceManagerProxy implements IResourceManager {
	public ResourceManagerProxy(IResourceManager original) {
		// No null check is made; a null manager fails with NullPointerException at the first
		// forwarded call.
		m_Original = original;
	}
	
	public IGlint.FontId defineFont(Font font){ return m_Original.defineFont(font); }
	
	public IGlint.ColorId defineColor(Color color) { return m_Original.defineColor(color); }
	
	public IGlint.ImageId defineImage(Image image) { return m_Original.defineImage(image); }
	
	public IGlint.PenId definePen(Pen pen) { return m_Original.definePen(pen); }
	
	public Font getFont(IGlint.FontId id) { return m_Original.getFont(id);}
	
	public Color getColor(IGlint.ColorId id) { return m_Original.getColor(id); }
	
	public Image getImage(IGlint.ImageId id) { return m_Original.getImage(id); }
	
	public Pen getPen(IGlint.PenId id) { return m_Original.getPen(id); }
	
	public int getFontCount() { return m_Original.getFontCount(); }
	
	public int getColorCount() { return m_Original.getColorCount(); }
	
	public int getImageCount() { return m_Original.getImageCount(); }
	
	public int getPenCount() { return m_Original.getPenCount(); }
	
	public IGlint.StringId defineString() { return m_Original.defineString(); }
	
	public String getString(IGlint.StringId id) { return m_Original.getString(id); }
	
	public int getStringCount() { return m_Original.getStringCount(); }
	
	public void setString(IGlint.StringId id, String string) { m_Original.setString(id, string); }
	
	private final IResourceManager m_Original;
}
