/*
 * Holds the settings of a 3-D scatter chart type: four ControlSource children (key, x, y and z),
 * an optional Category3dUi child, and two retain-order flags. loaded and dispose walk the same
 * five children and skip null ones. dispose also drops the references. shallowCopy takes the base
 * class copy and adds only the two flags. deepCopy and copyInto also deep-copy every non-null
 * child. copyAttrs writes the flags onto an Element as "Yes" or "No".
 */
package com.alvator.chart2.model;

import com.alvator.jdom.Element;
import com.alvator.report2.raw.model.ControlSource;
import com.alvator.sax.IBean;

public class Scatter3dType
extends ChartType
implements IBean
{

	public static boolean isHidden(String propertyName) {
		return false;
	}
	protected ControlSource m_KeySource;
	protected ControlSource m_XSource;
	protected ControlSource m_YSource;
	protected ControlSource m_ZSource;
	protected Category3dUi m_Category3dUi;
	protected boolean m_RetainXOrder;
	protected boolean m_RetainZOrder;

	public Scatter3dType() {
	}
	public String getTagName() {
		return "scatter-3d";
	}

	/**
	 * The base class runs first, then each non-null child, so children are told they are loaded
	 * after the type itself.
	 */
	public void loaded() {
		super.loaded();
		if (m_KeySource != null) {
			m_KeySource.loaded();
		}
		if (m_XSource != null) {
			m_XSource.loaded();
		}
		if (m_YSource != null) {
			m_YSource.loaded();
		}
		if (m_ZSource != null) {
			m_ZSource.loaded();
		}
		if (m_Category3dUi != null) {
			m_Category3dUi.loaded();
		}
	}

	/**
	 * Each child is disposed and its field cleared, so a second call finds nulls and does nothing.
	 * The base class dispose is not called here.
	 */
	public void dispose() {
		if (m_KeySource != null) {
		if (m_KeySource != null) {
				m_KeySource.dispose();
		}
			m_KeySource = null;
		}
		if (m_XSource != null) {
		if (m_XSource != null) {
				m_XSource.dispose();
		}
			m_XSource = null;
		}
		if (m_YSource != null) {
		if (m_YSource != null) {
				m_YSource.dispose();
		}
			m_YSource = null;
		}
		if (m_ZSource != null) {
		if (m_ZSource != null) {
				m_ZSource.dispose();
		}
			m_ZSource = null;
		}
		if (m_Category3dUi != null) {
		if (m_Category3dUi != null) {
				m_Category3dUi.dispose();
		}
			m_Category3dUi = null;
		}
	}

	public void copyAttrs(Element element) {
		element.setAttribute("retain-x-order", m_RetainXOrder ? "Yes" : "No");
		element.setAttribute("retain-z-order", m_RetainZOrder ? "Yes" : "No");
		super.copyAttrs(element);
	}

	/**
	 * Only the two flags are added to the base class copy; the five child fields are not set here.
	 */
	public Object shallowCopy()
	throws InstantiationException, IllegalAccessException {
		Scatter3dType rc = (Scatter3dType) super.shallowCopy();
		rc.m_RetainXOrder = m_RetainXOrder;
		rc.m_RetainZOrder = m_RetainZOrder;
		return rc;
	}

	/**
	 * Creates the type and registers it as the given chart's type, so chart must not be null.
	 */
	public Scatter3dType(Chart chart) {
		chart.setChartType(this);
	}
	public ControlSource getKeySource() {
		return m_KeySource;
	}

	public void setKeySource(ControlSource keySource) {
		this.m_KeySource = keySource;
	}
	public ControlSource getXSource() {
		return m_XSource;
	}

	public void setXSource(ControlSource xSource) {
		this.m_XSource = xSource;
	}
	public ControlSource getYSource() {
		return m_YSource;
	}

	public void setYSource(ControlSource ySource) {
		this.m_YSource = ySource;
	}
	public ControlSource getZSource() {
		return m_ZSource;
	}

	public void setZSource(ControlSource zSource) {
		this.m_ZSource = zSource;
	}
	public Category3dUi getCategory3dUi() {
		return m_Category3dUi;
	}

	public void setCategory3dUi(Category3dUi category3dUi) {
		this.m_Category3dUi = category3dUi;
	}
	public boolean isRetainXOrder() {
		return m_RetainXOrder;
	}

	public void setRetainXOrder(boolean retainXOrder) {
		this.m_RetainXOrder = retainXOrder;
	}
	public boolean isRetainZOrder() {
		return m_RetainZOrder;
	}

	public void setRetainZOrder(boolean retainZOrder) {
		this.m_RetainZOrder = retainZOrder;
	}

	public Scatter3dType deepCopy() {
		Scatter3dType rc = new Scatter3dType();
		copyInto(rc);
		return rc;
	}

	/**
	 * Each non-null child is replaced by its own deepCopy, so the copy and the original can be
	 * changed or disposed separately. Null children stay null in the new object.
	 */
	protected void copyInto(Scatter3dType d) {
		super.copyInto(d);
		d.m_RetainXOrder = m_RetainXOrder;
		d.m_RetainZOrder = m_RetainZOrder;
		if (m_KeySource != null) {
			d.m_KeySource = m_KeySource.deepCopy();
		}
		if (m_XSource != null) {
			d.m_XSource = m_XSource.deepCopy();
		}
		if (m_YSource != null) {
			d.m_YSource = m_YSource.deepCopy();
		}
		if (m_ZSource != null) {
			d.m_ZSource = m_ZSource.deepCopy();
		}
		if (m_Category3dUi != null) {
			d.m_Category3dUi = m_Category3dUi.deepCopy();
		}
	}
}
