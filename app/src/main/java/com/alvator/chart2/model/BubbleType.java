package com.alvator.chart2.model;

import com.alvator.jdom.Element;
import com.alvator.report2.raw.model.ControlSource;
import com.alvator.sax.IBean;

/**
 * Bean type for the BubbleType element
 *
 */
public class BubbleType extends ChartType 
implements IBean, ICategory3dGroupOnValueType {

  /**
   * These are the accepted axis-scale values; BubbleUi defaults to the first of them.
   */
  public static String[] SCALES = {"scale-both-axis", "scale-domain-axis", "scale-range-axis"};
	
	public static boolean isHidden(String attrName) { return false; }
	
	// Constructors
	public BubbleType() { }
	
	public BubbleType(Chart chart) {
		// The new type registers itself on the given chart, so the chart must not be null.
		chart.setChartType(this);
		}
	
	public String getTagName() { return "bubble";}
	
	protected ControlSource m_GroupOnSource;
	 
	/**
	* The control source for the X axis
	*/
	protected ControlSource m_XSource;
	 
	/**
	* The control source for the Y axis
	*/
	protected ControlSource m_YSource;
	 
	/**
	* The control source for the Z axis
	*/
	protected ControlSource m_ZSource;
	protected BubbleUi m_BubbleUi;
	
	// Object actions
		public void loaded() {
			// The base class finishes loading first, then each child that is present; absent
			// sources are skipped.
			super.loaded();
		  if( m_GroupOnSource  != null) {
		    m_GroupOnSource.loaded();    
		  }
		  if( m_XSource  != null) {
		    m_XSource.loaded();    
		  }
		  if( m_YSource  != null) {
		    m_YSource.loaded();    
		  }
		  if( m_ZSource  != null) {
		    m_ZSource.loaded();    
		  }
		  if( m_BubbleUi != null) {
				m_BubbleUi.loaded();
			}
		} // loaded
		
		public void dispose() {  
			// Each child is disposed and then cleared, so a second dispose call does nothing.
			if( m_GroupOnSource  != null) {
		    	if( m_GroupOnSource != null  ) m_GroupOnSource.dispose();
		    	m_GroupOnSource = null;
		  }
			if( m_XSource  != null) {
		    	if( m_XSource != null  ) m_XSource.dispose();
		    	m_XSource = null;
		  }
			if( m_YSource  != null) {
		    	if( m_YSource != null  ) m_YSource.dispose();
		    	m_YSource = null;
		  }
			if( m_ZSource  != null) {
		    	if( m_ZSource != null  ) m_ZSource.dispose();
		    	m_ZSource = null;
		  }
      
			if( m_BubbleUi != null) {
		    	if( m_BubbleUi != null  ) m_BubbleUi.dispose();
		    	m_BubbleUi = null;
		  }
		} // dispose
		
		/**
		 * No bubble-specific attributes exist; only the base class's are copied.
		 */
		public void copyAttrs(Element element) {
			super.copyAttrs(element);
			
		}
		
			// Methods
		
			
		public Object shallowCopy()
		  throws InstantiationException, IllegalAccessException {
			  // Only the base fields are copied; sources and the UI are not carried into the copy.
			  return (BubbleType)super.shallowCopy();
			} // shallowCopy
		
		public ControlSource getGroupOnSource(){
		return m_GroupOnSource ;
		} 
		
		public void setGroupOnSource(ControlSource source) {
		m_GroupOnSource = source;
		}
		/**
		* Gets the control source for the X axis
		*/
		public ControlSource getXSource(){
		return m_XSource ;
		}
		
		/**
		* Sets the control source for the X axis
		*/
		public void setXSource(ControlSource source) {
		m_XSource = source;
		}
		/**
		* Gets the control source for the Y axis
		*/
		public ControlSource getYSource(){
		return m_YSource ;
		}
		
		/**
		* Sets the control source for the Y axis
		*/
		public void setYSource(ControlSource source) {
		m_YSource = source;
		}
		/**
		* Gets the control source for the Z axis
		*/
		public ControlSource getZSource(){
		return m_ZSource ;
		}
		
		/**
		* Sets the control source for the Z axis
		*/
		public void setZSource(ControlSource source) {
			m_ZSource = source;
		}
		public BubbleUi getBubbleUi(){
			return m_BubbleUi ;
		}
		public void setBubbleUi(BubbleUi bubbleUi) {
			m_BubbleUi = bubbleUi;
		}
		
		// Deep Copy Code
		
		public BubbleType deepCopy() {
			BubbleType o = new BubbleType();
			copyInto(o);
			return o; 
		}
		
		/**
		 * The sources and UI are deep-copied, so the copy shares no child objects; null children
		 * stay null in the copy.
		 */
		protected void copyInto(BubbleType o) {
			super.copyInto(o);
			if( m_GroupOnSource != null) {
		    o.m_GroupOnSource = m_GroupOnSource.deepCopy();			  }
			if( m_XSource != null) {
		    o.m_XSource = m_XSource.deepCopy();			  }
			if( m_YSource != null) {
		    o.m_YSource = m_YSource.deepCopy();			  }
			if( m_ZSource != null) {
		    o.m_ZSource = m_ZSource.deepCopy();			  }
			if( m_BubbleUi != null) {
				o.m_BubbleUi = m_BubbleUi.deepCopy();
			  }
		}// copyInto
		
}
