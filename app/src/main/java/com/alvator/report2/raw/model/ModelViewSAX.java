/*
 * Builds a ModelView from SAX start and end events. The first start tag matching the configured
 * tag supplies the view's own attributes. A nested field, image, callback, sub-report, table or
 * view tag gets its own child parser, held in m_Delegate. When that tag's end arrives, the
 * delegate's finished object is attached: as the model for the first five kinds, or appended as a
 * view. Other tags go to the superclass.
 */
package com.alvator.report2.raw.model;

import org.xml.sax.Attributes;

public class ModelViewSAX extends RawElementSAX {
	public ModelViewSAX() {
		this("model-view");
	}

	public ModelViewSAX(String tag) {
		super();
		m_Tag = tag;
		setModelView(new ModelView());
	}

	public String getTag() {
		return m_Tag;
	}

	private String m_Tag;

	protected void setModelView(ModelView modelView) {
		m_ModelView = modelView;
		setRawElement(modelView);
	}

	public Object getObject() {
		return m_ModelView;
	}

	protected void doStart(String tag, Attributes a) {
		// The m_AttributesInitialized test means only the first matching tag is read as this
		// element's attributes; a later tag of the same name falls through to the remaining
		// branches.
		if (!m_AttributesInitialized && tag.equals(m_Tag))
			initAttributes(a);
		else if (tag.equals("field"))
			m_Delegate = new FieldSAX("field");
		else if (tag.equals("image"))
			m_Delegate = new ImageSAX("image");
		else if (tag.equals("callback"))
			m_Delegate = new CallbackElementSAX("callback");
		else if (tag.equals("sub-report"))
			m_Delegate = new SubReportSAX("sub-report");
		else if (tag.equals("table"))
			m_Delegate = new TableSAX("table");
		else if (tag.equals("view"))
			m_Delegate = new ViewSAX("view");
		else
			super.doStart(tag, a);
	}

	protected void initAttributes(Attributes a) {
		super.initAttributes(a);
	}

	protected void doEnd(String tag) {
		// Relies on m_Delegate still being the parser that doStart created for the same tag name,
		// so each child's start and end tags must pair up with nothing else of these kinds opened
		// between them.
		if (tag.equals("field"))
			m_ModelView.setModel((RawElement) m_Delegate.getObject());
		else if (tag.equals("image"))
			m_ModelView.setModel((RawElement) m_Delegate.getObject());
		else if (tag.equals("callback"))
			m_ModelView.setModel((RawElement) m_Delegate.getObject());
		else if (tag.equals("sub-report"))
			m_ModelView.setModel((RawElement) m_Delegate.getObject());
		else if (tag.equals("table"))
			m_ModelView.setModel((RawElement) m_Delegate.getObject());
		else if (tag.equals("view")) {
			View child = (View) m_Delegate.getObject();
			m_ModelView.addView(child);
		} else
			super.doEnd(tag);
	}

	protected ModelView m_ModelView;
}
