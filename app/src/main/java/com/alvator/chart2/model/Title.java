/*
 * Describes a chart title: its font and a control source for the text, held as child beans, plus
 * an anchor position. The no-argument constructor gives anchor North, the title font and a Literal
 * control source. The other constructors set the control source text from a name and can also set
 * the anchor. loaded(), dispose() and the copy methods handle the two children as the other chart
 * beans do.
 */
package com.alvator.chart2.model;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.jdom.Element;
import com.alvator.report2.raw.model.ControlSource;
import com.alvator.report2.raw.model.IControlSourceHolder;
import com.alvator.sax.IBean;

public class Title implements IBean, IControlSourceHolder {
	private static ElxLoggerJ m_Log = ElxLoggerJ.getLogger(Title.class);protected boolean m_IsLoaded;public static boolean isHidden( String name ){return false;}protected static void logError( String message ){m_Log.error(message);}protected static void logError( String message, Throwable t ){m_Log.error(message,t);}protected static void logInfo( String message ){m_Log.info(message);}
	protected Font m_Font;
	protected ControlSource m_ControlSource;
	protected String m_Anchor;
	
	public Title() {
		m_Anchor = "North";
		m_Font = new Font( Font.TITLE_FONT );
		// A new title's control source starts with type Literal and no text.
		m_ControlSource = new ControlSource();m_ControlSource.setType( "Literal" );
		
	}
	
	public String getTagName() {
		return "title";
	}
	
	public void loaded() {
		m_IsLoaded = true;
		if( m_Font != null )
			m_Font.loaded();
		if( m_ControlSource != null )
			m_ControlSource.loaded();
		
	}
	
	/**
	 * Children are nulled after disposal, so a repeated dispose() or a later loaded() skips them.
	 */
	public void dispose() {		
		if( m_Font != null ) {
			if(m_Font != null) m_Font.dispose();
			m_Font = null;
		}
		if( m_ControlSource != null ) {
			if(m_ControlSource != null) m_ControlSource.dispose();
			m_ControlSource = null;
		}
		
	}

	public void copyAttrs( Element element ){
		if( m_Anchor != null )
			element.setAttribute("anchor", m_Anchor);
	} // copyAttrs
	
	/**
	 * Copies only the anchor. The font and control source come from the runtime class's
	 * no-argument constructor, so text set on the source's control source is not carried over.
	 */
	public Object shallowCopy() throws InstantiationException, IllegalAccessException {
		Title obj = (Title) this.getClass().newInstance();
		obj.m_Anchor = m_Anchor;
		return obj ;
	}

	/**
	 * Makes a Literal control source whose text is the given name. This constructor does not chain
	 * to Title(), so only the control source is set here.
	 */
	public Title( String controlName ) {
		m_ControlSource = new ControlSource(); m_ControlSource.setType( "Literal" );
		m_ControlSource.setText( controlName );
	};
	
	/**
	 * Chains to Title(String) for the control source, then sets the anchor to the given value,
	 * null included.
	 */
	public Title( String controlName, String anchor ) {
		this( controlName );
		m_Anchor = anchor;
	};
	
	public Font getFont() {
		return m_Font;
	}
	
	public void setFont( Font font ) {
		m_Font = font;
	}
	
	public ControlSource getControlSource() {
		return m_ControlSource;
	}
	
	public void setControlSource( ControlSource controlSource ) {
		m_ControlSource = controlSource;
	}
	
	public String getAnchor() {
		return m_Anchor;
	}
	
	public void setAnchor( String anchor ) {
		m_Anchor = anchor;
	}

public Title deepCopy() {
        Title out = new Title();
        copyInto(out);
        return out;
    }

    /**
     * When the source font or control source is null, the copy keeps the defaults from new
     * Title(). Otherwise each child is copied through its own deepCopy.
     */
    protected void copyInto(Title out) {
        out.m_Anchor = m_Anchor;

        if( m_Font != null )
            out.m_Font = m_Font.deepCopy();
        if( m_ControlSource != null )
            out.m_ControlSource = m_ControlSource.deepCopy();
    }
} // Title
