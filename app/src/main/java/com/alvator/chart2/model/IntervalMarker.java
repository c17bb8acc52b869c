/*
 * Holds the settings of an interval marker: two paint strings, an alpha, a label anchor, a
 * start/end range and an enabled flag, plus an outline stroke, a stroke and a text label as child
 * objects. IntervalMarkerSAX fills it through the setters, IntervalMarkerSAXOut reads it back
 * through the getters, and copyAttrs writes the same scalar attributes onto an Element. loaded and
 * dispose pass down to the child objects. deepCopy clones those children, while shallowCopy
 * assigns only the scalar values itself.
 */
package com.alvator.chart2.model;

import com.alvator.jdom.Element;
import com.alvator.sax.IBean;

public class IntervalMarker extends AbstractUi implements IBean
{
	protected Stroke m_OutLineStroke;
	protected Stroke m_Stroke;
	protected Label m_Label = new Label();
	protected String m_OutLinePaint;
	protected String m_Paint;
	protected float m_Alpha;
	protected String m_LabelAnchor;
	protected float m_Start;
	protected float m_End;
	protected boolean m_Enabled;

public static boolean isHidden(String name) { return false; }

	/**
	 * Defaults hold until a setter or the parser replaces them: black fill, white outline, label
	 * on the West side, the range 0 to 1, disabled and half transparent.
	 */
	public IntervalMarker()
	{
		m_Stroke = new Stroke();
		m_Paint = "rgb(0,0,0)";
		m_OutLineStroke = new Stroke();
		m_OutLinePaint = "rgb(255,255,255)";
		m_LabelAnchor = "West";
		m_Start = 0.0f;
		m_End = 1.0f;
		m_Enabled = false;
		m_Alpha = 0.5f;
	}
	public String getTagName() { return "interval-marker"; }

	/**
	 * Calls the base hook first, then each child that is present; a child replaced with null
	 * through a setter is skipped.
	 */
	public void loaded()
	{
		super.loaded();
		if(m_OutLineStroke != null) m_OutLineStroke.loaded();
		if(m_Stroke != null) m_Stroke.loaded();
		if(m_Label != null) m_Label.loaded();
	}

	/**
	 * Releases and drops the three child objects; the scalar attributes stay, so copyAttrs still
	 * has values to write afterwards.
	 */
	public void dispose()
	{
		if(m_OutLineStroke != null)
		{
			if(m_OutLineStroke != null) m_OutLineStroke.dispose();
			m_OutLineStroke = null;
		}
		if(m_Stroke != null)
		{
			if(m_Stroke != null) m_Stroke.dispose();
			m_Stroke = null;
		}
		if(m_Label != null)
		{
			if(m_Label != null) m_Label.dispose();
			m_Label = null;
		}
	}

	/**
	 * Null strings are left out, while the numbers and the flag are always written; the defaults,
	 * for example, give alpha="0.5", start="0.0", end="1.0" and enabled="No".
	 */
	public void copyAttrs(Element out)
	{
		if(m_OutLinePaint != null) out.setAttribute("outline-paint", m_OutLinePaint);
		if(m_Paint != null) out.setAttribute("paint", m_Paint);
		out.setAttribute("alpha", Float.toString(m_Alpha));
		if(m_LabelAnchor != null) out.setAttribute("label-anchor", m_LabelAnchor);
		out.setAttribute("start", Float.toString(m_Start));
		out.setAttribute("end", Float.toString(m_End));
		out.setAttribute("enabled", m_Enabled ? "Yes" : "No");
		super.copyAttrs(out);
	}

	/**
	 * Only the scalar values are assigned here; the copy's strokes and label are whatever
	 * super.shallowCopy gives it.
	 */
	public Object shallowCopy() throws InstantiationException, IllegalAccessException
	{
		IntervalMarker copy = (IntervalMarker) super.shallowCopy();
		copy.m_OutLinePaint = m_OutLinePaint;
		copy.m_Paint = m_Paint;
		copy.m_Alpha = m_Alpha;
		copy.m_LabelAnchor = m_LabelAnchor;
		copy.m_Start = m_Start;
		copy.m_End = m_End;
		copy.m_Enabled = m_Enabled;
		return copy;
	}

	public Stroke getOutLineStroke()
	{
		return m_OutLineStroke;
	}
	public void setOutLineStroke(Stroke outLineStroke)
	{
		m_OutLineStroke = outLineStroke;
	}
	public Stroke getStroke()
	{
		return m_Stroke;
	}
	public void setStroke(Stroke stroke)
	{
		m_Stroke = stroke;
	}
	public Label getLabel()
	{
		return m_Label;
	}
	public void setLabel(Label label)
	{
		m_Label = label;
	}
	public String getOutLinePaint()
	{
		return m_OutLinePaint;
	}
	public void setOutLinePaint(String outLinePaint)
	{
		m_OutLinePaint = outLinePaint;
	}
	public String getPaint()
	{
		return m_Paint;
	}
	public void setPaint(String paint)
	{
		m_Paint = paint;
	}
	public float getAlpha()
	{
		return m_Alpha;
	}
	public void setAlpha(float alpha)
	{
		m_Alpha = alpha;
	}
	public String getLabelAnchor()
	{
		return m_LabelAnchor;
	}
	public void setLabelAnchor(String labelAnchor)
	{
		m_LabelAnchor = labelAnchor;
	}
	public float getStart()
	{
		return m_Start;
	}
	public void setStart(float start)
	{
		m_Start = start;
	}
	public float getEnd()
	{
		return m_End;
	}
	public void setEnd(float end)
	{
		m_End = end;
	}
	public boolean isEnabled()
	{
		return m_Enabled;
	}
	public void setEnabled(boolean enabled)
	{
		m_Enabled = enabled;
	}
	/**
	 * Starts from a freshly constructed marker so every field has its default, then copyInto
	 * overwrites them.
	 */
	public IntervalMarker deepCopy()
	{
		IntervalMarker copy = new IntervalMarker();
		copyInto(copy);
		return copy;
	}

	protected void copyInto(IntervalMarker copy)
	{
		super.copyInto(copy);
		copy.m_OutLinePaint = m_OutLinePaint;
		copy.m_Paint = m_Paint;
		copy.m_Alpha = m_Alpha;
		copy.m_LabelAnchor = m_LabelAnchor;
		copy.m_Start = m_Start;
		copy.m_End = m_End;
		copy.m_Enabled = m_Enabled;
		// Each present child is cloned rather than shared, so later edits to the copy's strokes or
		// label leave this marker unchanged; a null child leaves the copy's constructor default in
		// place.
		if(m_OutLineStroke != null) copy.m_OutLineStroke = m_OutLineStroke.deepCopy();
		if(m_Stroke != null) copy.m_Stroke = m_Stroke.deepCopy();
		if(m_Label != null) copy.m_Label = m_Label.deepCopy();
	}
}
