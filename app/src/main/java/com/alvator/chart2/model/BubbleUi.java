/*
 * Holds display settings for a bubble chart: two axes, a value, an axis-scale name, a diameter
 * ratio and two gridline flags. init fills in defaults, and loaded and dispose pass on to the
 * nested beans. copyAttrs writes the primitive settings as element attributes. shallowCopy and
 * deepCopy copy these settings to a new instance, and deepCopy also clones the nested beans.
 */
package com.alvator.chart2.model;

import com.alvator.jdom.Element;
import com.alvator.sax.IBean;

/**
 * Bean type for the BubbleUi element
 *
 */
public class BubbleUi extends AbstractUi 
implements IBean, IChartXYUi {
	
	public  static boolean isHidden(String attrName) { return false; }
	
	public String getTagName() { return "bubble-ui"; }
	// Object references
	protected Axis m_XAxis;
	protected Axis m_YAxis;
	protected Value m_Value;
	protected String m_AxisScale;
	protected double m_DiameterRatio ;
	protected boolean m_DomainGridlinesVisible;
	protected boolean m_RangeGridlinesVisible ;
	
	// Object actions
		public void loaded() {
			super.loaded();
			if( m_XAxis != null) {
				m_XAxis.loaded();
			}
			if( m_YAxis != null) {
				m_YAxis.loaded();
			}
			if( m_Value != null) {
				m_Value.loaded();
			}
			if( m_AxisScale != null) {
			}
			
		} // loaded
		
		public void dispose() {  
			if( m_XAxis != null) {
				if( m_XAxis != null  ) m_XAxis.dispose();
				m_XAxis = null;
			}
			if( m_YAxis != null) {
				if( m_YAxis != null  ) m_YAxis.dispose();
				m_YAxis = null;
			}
			if( m_Value != null) {
				if( m_Value != null  ) m_Value.dispose();
				m_Value = null;
			}
			// The scale is a plain string, so it is only cleared, with nothing to dispose.
			if( m_AxisScale != null) {
				m_AxisScale = null;
			}
		} // dispose
		
		public void copyAttrs(Element element) {
			// Flags are written as "Yes" or "No" and the ratio through Double.toString, so the
			// default 1.0 becomes "1.0"; these go on before the superclass adds its own
			// attributes.
			element.setAttribute("domain-gridlines-visible",m_DomainGridlinesVisible?"Yes":"No");
			element.setAttribute("range-gridlines-visible",m_RangeGridlinesVisible?"Yes":"No");
			element.setAttribute("diameter-ratio",Double.toString(m_DiameterRatio));
			super.copyAttrs(element);
			
		}
		
			// Methods
		
			
		public Object shallowCopy()
		  throws InstantiationException, IllegalAccessException {
			BubbleUi sc =
		  	(BubbleUi)super.shallowCopy();
		  // Primitive settings are set explicitly on the copy; nested beans are left as
		  // super.shallowCopy returned them.
		  sc.m_DiameterRatio = m_DiameterRatio ;
		  sc.m_DomainGridlinesVisible = m_DomainGridlinesVisible ;
		  sc.m_RangeGridlinesVisible = m_RangeGridlinesVisible ;
			  return sc;
			} // shallowCopy
		
		public void init() {
			super.init();
			m_XAxis = new Axis();
			m_YAxis = new Axis();
			m_Value = new Value();
			// The default is the first entry of BubbleType.SCALES.
			m_AxisScale = "scale-both-axis";
			m_DiameterRatio =1.0;
			m_RangeGridlinesVisible = true;
			m_DomainGridlinesVisible = true;
			}
		
		public Axis getXAxis(){
			return m_XAxis ;
		} 
		public void setXAxis(Axis obj) {
			m_XAxis = obj;
		}
		public Axis getYAxis(){
			return m_YAxis ;
		} 
		public void setYAxis(Axis obj) {
			m_YAxis = obj;      
		}
		public Value getValue(){
			return m_Value ;
		} 
		public void setValue(Value obj) {
			m_Value = obj;
		}
		public String getAxisScale(){
			return m_AxisScale ;
		} 
		public void setAxisScale(String obj) {
			m_AxisScale = obj;
		}
		
		public double getDiameterRatio(){
			return m_DiameterRatio ;
		} 
		public void setDiameterRatio(double obj) {
			m_DiameterRatio = obj;
		}
		
		public boolean isDomainGridlinesVisible(){
			return m_DomainGridlinesVisible ;
		} 
		public void setDomainGridlinesVisible(boolean obj) {
			m_DomainGridlinesVisible = obj;
		}
		
		public boolean isRangeGridlinesVisible(){
			return m_RangeGridlinesVisible ;
		} 
		public void setRangeGridlinesVisible(boolean obj) {
			m_RangeGridlinesVisible = obj;
		}
		// Deep Copy Code
		
		public BubbleUi deepCopy() {
			BubbleUi o = new BubbleUi();
			copyInto(o);
			return o; 
		}
		
		protected void copyInto(BubbleUi o) {
			super.copyInto(o);
		  o.m_DiameterRatio = m_DiameterRatio;
		  o.m_DomainGridlinesVisible = m_DomainGridlinesVisible;
		  o.m_RangeGridlinesVisible = m_RangeGridlinesVisible;
			// Each nested bean is cloned only when present; a null field leaves the copy's field
			// as the new instance had it.
			if( m_XAxis != null) {
		    o.m_XAxis = m_XAxis.deepCopy();			  }
		  if( m_YAxis != null) {
		    o.m_YAxis = m_YAxis.deepCopy();			  }
		  if( m_Value != null) {
		    o.m_Value = m_Value.deepCopy();			  }
		  if( m_AxisScale != null) {
		    // Strings are immutable, so sharing the reference is enough for a deep copy.
		    o.m_AxisScale =  m_AxisScale;			  }
			
		}// copyInto
		
}
