/*
 * Describes an axis tick: its label font and value format as child beans, whether tick marks are
 * drawn, and the label angle and rotation direction. A new tick uses the tick font, the default
 * Format, visible marks, angle 0.0 and rotation up. loaded() and dispose() pass down to the two
 * children. copyAttrs, shallowCopy and deepCopy copy the settings, with or without those children.
 */
package com.alvator.chart2.model;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.jdom.Element;
import com.alvator.sax.IBean;

public class Tick implements IBean {
	/**
	 * isHidden answers false for any name, and m_IsLoaded is set only by loaded().
	 */
	private static ElxLoggerJ m_Log = ElxLoggerJ.getLogger(Tick.class);protected boolean m_IsLoaded;public static boolean isHidden( String name ){return false;}protected static void logError( String message ){m_Log.error(message);}protected static void logError( String message, Throwable t ){m_Log.error(message,t);}protected static void logInfo( String message ){m_Log.info(message);}
	protected Font m_Font;
	protected AbstractFormat m_Format;
	protected boolean m_TickMarkVisible;
	protected double m_LabelAngle;
	/**
	 * Meant to hold ROTATE_UP or ROTATE_DOWN, but the setter stores any string, or null, as given.
	 */
	protected String m_LabelRotation;
	public static final java.lang.String ROTATE_UP = "up";
	public static final java.lang.String ROTATE_DOWN = "down";
	
	public Tick() {
		m_Font = new Font( Font.TICK_FONT );
		// Default formatter. A parsed format or swf-format element replaces it with another
		// AbstractFormat.
		m_Format = new Format();
		m_TickMarkVisible = true;
		m_LabelAngle = 0.0d;
		m_LabelRotation = ROTATE_UP;
		
	}
	
	public String getTagName() {
		return "tick";
	}
	
	public void loaded() {
		m_IsLoaded = true;
		if( m_Font != null )
			m_Font.loaded();
		if( m_Format != null )
			m_Format.loaded();
		
	}
	
	public void dispose() {		
		if( m_Font != null ) {
			// Nulling after dispose means a second dispose() or a later loaded() skips the font
			// and format.
			if(m_Font != null) m_Font.dispose();
			m_Font = null;
		}
		if( m_Format != null ) {
			if(m_Format != null) m_Format.dispose();
			m_Format = null;
		}
		
	}

	public void copyAttrs( Element element ){
			// Tick-mark visibility is always written as Yes or No, while rotation is written only
			// when set.
			element.setAttribute("show-tick-marks", m_TickMarkVisible ? "Yes" : "No");
		if( m_LabelRotation != null )
			element.setAttribute("label-rotation", m_LabelRotation);
	} // copyAttrs
	
	/**
	 * Instantiates the runtime class, so subclasses need a no-argument constructor. The copy keeps
	 * the scalars but gets a new tick font and a default Format from that constructor, not the
	 * source's.
	 */
	public Object shallowCopy() throws InstantiationException, IllegalAccessException {
		Tick obj = (Tick) this.getClass().newInstance();
		obj.m_TickMarkVisible = m_TickMarkVisible;
		obj.m_LabelAngle = m_LabelAngle;
		obj.m_LabelRotation = m_LabelRotation;
		return obj ;
	}

	public Font getFont() {
		return m_Font;
	}
	
	public void setFont( Font font ) {
		m_Font = font;
	}
	
	public AbstractFormat getFormat() {
		return m_Format;
	}
	
	public void setFormat( AbstractFormat format ) {
		m_Format = format;
	}
	
	public boolean isTickMarkVisible() {
		return m_TickMarkVisible;
	}
	
	public void setTickMarkVisible( boolean tickMarkVisible ) {
		m_TickMarkVisible = tickMarkVisible;
	}
	
	public double getLabelAngle() {
		return m_LabelAngle;
	}
	
	public void setLabelAngle( double labelAngle ) {
		m_LabelAngle = labelAngle;
	}
	
	public String getLabelRotation() {
		return m_LabelRotation;
	}
	
	public void setLabelRotation( String labelRotation ) {
		m_LabelRotation = labelRotation;
	}

public Tick deepCopy() {
        Tick out = new Tick();
        copyInto(out);
        return out;
    }

    /**
     * A null source font or format leaves the constructor's default in place, so the copy has a
     * font and format unless one is later set to null.
     */
    protected void copyInto(Tick out) {
        out.m_TickMarkVisible = m_TickMarkVisible;
        out.m_LabelAngle = m_LabelAngle;
        out.m_LabelRotation = m_LabelRotation;

        if( m_Font != null )
            out.m_Font = m_Font.deepCopy();
        if( m_Format != null )
            out.m_Format = m_Format.deepCopy();
    }
} // Tick
