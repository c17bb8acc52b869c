/*
 * Builds a BubbleType from SAX events. The opening element supplies attributes, and each known
 * child element gets a fresh delegate in m_Delegate. At that child's end tag, the delegate's
 * object is passed to the matching BubbleType setter. Names not handled here go to ChartTypeSAX.
 */
package com.alvator.chart2.model;

import com.alvator.report2.raw.model.ControlSource;
import com.alvator.report2.raw.model.ControlSourceSAX;

import org.xml.sax.Attributes;

/**
 * Delegate class for parsing an {@link BubbleType} from
 * a SAX event stream.
 */
public class BubbleTypeSAX extends ChartTypeSAX 
{
	// Object references
	protected BubbleType m_BubbleType;

	//The tag to use, defaults to "bubble".
	private String m_Tag;

	// Constructors
	public BubbleTypeSAX() { this("bubble"); }
	/**
	 * The tag can be overridden so the same parser reads a bubble bean under another element name.
	 */
	public BubbleTypeSAX( String tag ) { 
		m_Tag = tag;  
		setBubbleType( new BubbleType() ); 
	}

	public String getTag() { return m_Tag; }

	// Methods
	protected void setBubbleType( BubbleType o ) {
		m_BubbleType = o;
		// Registers the same object with ChartTypeSAX, so inherited attributes and children land
		// on this bean.
		setChartType(o);
	}

	public Object getObject() { return m_BubbleType; }

	// SAX Methods

	protected void doStart( String name, Attributes attributes )
	{
		// Once the inherited flag is set, a later element with the same name skips this branch and
		// falls through to the checks below.
		if( !m_AttributesInitialized && name.equals( m_Tag ) ) {
			initAttributes( attributes );
		} else if( name.equals( "group-on-source" ) ) {
			m_Delegate = new ControlSourceSAX( "group-on-source" );
		} else if( name.equals( "x-source" ) ) {
			m_Delegate = new ControlSourceSAX( "x-source" );
		} else if( name.equals( "y-source" ) ) {
			m_Delegate = new ControlSourceSAX( "y-source" );
		} else if( name.equals( "z-source" ) ) {
			m_Delegate = new ControlSourceSAX( "z-source" );	
			} else if( name.equals( "bubble-ui" ) ) {
				m_Delegate = new BubbleUiSAX( "bubble-ui" );	
			} else { 
			super.doStart( name, attributes );
		}
	}


	protected void initAttributes( Attributes attributes )
	{	
		super.initAttributes( attributes );
	}


	protected void doEnd( String name )
	{
		// The end name picks the setter, and the cast assumes m_Delegate is still the delegate
		// created in doStart for that same child name.
		if( name.equals("group-on-source") )
			m_BubbleType.setGroupOnSource( (ControlSource)m_Delegate.getObject() );
		else if( name.equals("x-source") )
			m_BubbleType.setXSource( (ControlSource)m_Delegate.getObject() );
		else if( name.equals("y-source") )
			m_BubbleType.setYSource( (ControlSource)m_Delegate.getObject() );
		else if( name.equals("z-source") )
			m_BubbleType.setZSource( (ControlSource)m_Delegate.getObject() );
		else if( name.equals("bubble-ui") )
			m_BubbleType.setBubbleUi( (BubbleUi)m_Delegate.getObject() );
		else
			super.doEnd( name );
	}
}
