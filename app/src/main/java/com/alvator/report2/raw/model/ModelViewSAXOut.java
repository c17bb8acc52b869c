/*
 * Writes a ModelView back out as one element: its attributes, then the inherited child content
 * followed by its model, then the inherited children followed by its views. The two output methods
 * differ only in whether the tag name comes from the bean or from the caller.
 */
package com.alvator.report2.raw.model;

import com.alvator.sax.IBean;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

public class ModelViewSAXOut extends RawElementSAXOut {
	public static final String TAG = "model-view";
	public String getTagName() {
		return TAG;
	}

	public void output(ISAXOut s, IBean o) {
		ModelView modelView = (ModelView) o;
		AttributesImpl a = new AttributesImpl();
		buildAttributes(modelView, a);
		s.startElement(o.getTagName(), a);
		outputChild(s, modelView);
		outputChildren(s, modelView);
		s.endElement(o.getTagName());
	}

	public void output(ISAXOut s, IBean o, String tagName) {
		ModelView modelView = (ModelView) o;
		AttributesImpl a = new AttributesImpl();
		buildAttributes(modelView, a);
		s.startElement(tagName, a);
		outputChild(s, modelView);
		outputChildren(s, modelView);
		s.endElement(tagName);
	}

	public void buildAttributes(ModelView o, AttributesImpl a) {
		super.buildAttributes(o, a);
	}

	public void outputChild(ISAXOut s, ModelView o) {
		super.outputChild(s, o);
		// The model is written after the superclass's child content, so it appears inside the
		// element ahead of the views.
		s.output(o.getModel());
	}

	public void outputChildren(ISAXOut s, ModelView o) {
		super.outputChildren(s, o);
		s.output(o.getViewIterator());
	}
}
