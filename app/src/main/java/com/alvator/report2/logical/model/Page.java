/*
 * Holds one logical page of a report: an optional watermark that is itself a Page, a header, a
 * body, a footer, an ordered list of annotations, a name attribute, and a page number, page count
 * and page setup that live only at run time. loaded and dispose pass down to each part that is
 * present and then to every annotation. deepCopy builds a new Page and fills it through copyInto,
 * which gives the clone its own deep copy of each part and annotation while sharing the PageSetup
 * reference. shallowCopy copies only the scalar and run-time fields on top of what the superclass
 * copies.
 */
package com.alvator.report2.logical.model;

import com.alvator.jdom.Element;
import com.alvator.report2.raw.model.PageSetup;
import com.alvator.sax.IBean;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class Page extends LogicalModelElement implements IBean {

	/**
	 * Returns false for every name, so no page property is treated as hidden.
	 */
	public static boolean isHidden(String name) {
		return false;
	}

	public String getTagName() {
		return "page";
	}

	/**
	 * The superclass runs first, then each non-null part in the order watermark, header, body,
	 * footer, then the annotations; m_Annotation must not be null here.
	 */
	public void loaded() {
		super.loaded();
		if (m_Watermark != null)
			m_Watermark.loaded();
		if (m_PageHeader != null)
			m_PageHeader.loaded();
		if (m_Body != null)
			m_Body.loaded();
		if (m_PageFooter != null)
			m_PageFooter.loaded();
		// The loop walks an array snapshot of the list, so an annotation whose loaded() changes
		// the list cannot disturb the iteration.
		IBean fields[] = m_Annotation.toArray(new Annotation[0]);
		for (int i = 0; i < fields.length; i++) {
			fields[i].loaded();
		}
	}

	/**
	 * Each part is disposed and its reference cleared, and every annotation is disposed before the
	 * list itself is set to null; after this the page must not be used again, since any annotation
	 * method would throw NullPointerException.
	 */
	public void dispose() {
		if (m_Watermark != null) {
			if (m_Watermark != null)
				m_Watermark.dispose();
			m_Watermark = null;
		}
		if (m_PageHeader != null) {
			if (m_PageHeader != null)
				m_PageHeader.dispose();
			m_PageHeader = null;
		}
		if (m_Body != null) {
			if (m_Body != null)
				m_Body.dispose();
			m_Body = null;
		}
		if (m_PageFooter != null) {
			if (m_PageFooter != null)
				m_PageFooter.dispose();
			m_PageFooter = null;
		}
		if (m_Annotation != null) {
			IBean fields[] = m_Annotation
					.toArray(new Annotation[0]);
			for (int i = 0; i < fields.length; i++) {
				fields[i].dispose();
			}
		}
		m_Annotation = null;
	}

	/**
	 * The name is written only when it is set, and before the superclass adds its own attributes.
	 */
	public void copyAttrs(Element el) {
		if (m_Name != null)
			el.setAttribute("name", m_Name);
		super.copyAttrs(el);
	}

	/**
	 * Copies only the name and the three run-time fields; this method does not copy the watermark,
	 * header, body, footer or annotation list.
	 */
	public Object shallowCopy() throws InstantiationException,
			IllegalAccessException {
		Page cln = (Page) super.shallowCopy();
		cln.m_PageNumber = m_PageNumber;
		cln.m_PageCount = m_PageCount;
		cln.m_PageSetup = m_PageSetup;
		cln.m_Name = m_Name;
		return cln;
	}

	public Page getWatermark() {
		return m_Watermark;
	}

	/**
	 * Because the watermark is a Page, it can carry its own header, body, footer and annotations.
	 */
	public void setWatermark(Page m_Watermark) {
		this.m_Watermark = m_Watermark;
	}

	public PageHeader getPageHeader() {
		return m_PageHeader;
	}

	public void setPageHeader(PageHeader m_PageHeader) {
		this.m_PageHeader = m_PageHeader;
	}

	public Body getBody() {
		return m_Body;
	}

	public void setBody(Body m_Body) {
		this.m_Body = m_Body;
	}

	public PageFooter getPageFooter() {
		return m_PageFooter;
	}

	public void setPageFooter(PageFooter m_PageFooter) {
		this.m_PageFooter = m_PageFooter;
	}

	public void addAnnotation(Annotation annotation) {
		m_Annotation.add(annotation);
	}

	/**
	 * The index must lie between 0 and the current count inclusive; otherwise the list throws
	 * IndexOutOfBoundsException.
	 */
	public void addAnnotation(int index, Annotation annotation) {
		m_Annotation.add(index, annotation);
	}

	public void addAllAnnotations(Collection<Annotation> manyAnnotation) {
		m_Annotation.addAll(manyAnnotation);
	}

	public int indexOfAnnotation(Annotation annotation) {
		return m_Annotation.indexOf(annotation);
	}

	/**
	 * Removes only the first annotation equal to the argument, and does nothing if none matches.
	 */
	public void removeAnnotation(Annotation annotation) {
		m_Annotation.remove(annotation);
	}

	public void removeAllAnnotations(Collection manyAnnotation) {
		m_Annotation.removeAll(manyAnnotation);
	}

	public void removeAllAnnotations() {
		m_Annotation.clear();
	}

	public Annotation getAnnotation(int index) {
		return m_Annotation.get(index);
	}

	public int getAnnotationCount() {
		return m_Annotation.size();
	}

	public Iterator<Annotation> getAnnotationIterator() {
		return m_Annotation.iterator();
	}

	/**
	 * Returns the live list rather than a copy, so changes made through it act on this page
	 * directly.
	 */
	public List<Annotation> getAnnotationList() {
		return m_Annotation;
	}

	/**
	 * Installs the given list as it is, so the caller and the page then share one list.
	 */
	public void setAnnotationList(List<Annotation> annotation) {
		this.m_Annotation = annotation;
	}

	public int getPageNumber() {
		return m_PageNumber;
	}

	public void setPageNumber(int pageNumber) {
		this.m_PageNumber = pageNumber;
	}

	public int getPageCount() {
		return m_PageCount;
	}

	public void setPageCount(int pageCount) {
		this.m_PageCount = pageCount;
	}

	public PageSetup getPageSetup() {
		return m_PageSetup;
	}

	public void setPageSetup(PageSetup pageSetup) {
		this.m_PageSetup = pageSetup;
	}

	public String getName() {
		return m_Name;
	}

	public void setName(String name) {
		this.m_Name = name;
	}

	/* Annotation */
	protected List<Annotation> m_Annotation = new ArrayList<>();

	/* Transient */
	protected transient int m_PageNumber, m_PageCount;
	/**
	 * The number, count and setup are transient, so Java serialization skips them; PageSAX never
	 * reads them from attributes, so they are set only at run time.
	 */
	protected transient PageSetup m_PageSetup;

	/* Attributes */
	protected String m_Name;

	/* Property */
	protected Page m_Watermark;

	protected PageHeader m_PageHeader;

	protected Body m_Body;

	protected PageFooter m_PageFooter;

	/* Utility */
	public Page deepCopy() {
		Page clone = new Page();
		copyInto(clone);
		return clone;
	}

	/**
	 * The superclass fills its fields first, then the scalars are copied and each non-null part is
	 * deep copied; a null part stays null on the clone.
	 */
	protected void copyInto(Page clone) {
		super.copyInto(clone);
		clone.m_PageNumber = m_PageNumber;
		clone.m_PageCount = m_PageCount;
		clone.m_PageSetup = m_PageSetup;
		clone.m_Name = m_Name;
		if (m_Watermark != null)
			clone.m_Watermark = m_Watermark.deepCopy();
		if (m_PageHeader != null)
			clone.m_PageHeader = m_PageHeader.deepCopy();
		if (m_Body != null)
			clone.m_Body = m_Body.deepCopy();
		if (m_PageFooter != null)
			clone.m_PageFooter = m_PageFooter.deepCopy();
		// A fresh list replaces whatever the clone held, and annotations are deep copied in order;
		// for example, a page with two annotations gives a clone with two new annotations at
		// indices 0 and 1.
		clone.m_Annotation = new ArrayList<>();
		for (Iterator<Annotation> iter = m_Annotation.iterator(); iter.hasNext();) {
			Annotation val = iter.next();
			clone.addAnnotation(val.deepCopy());
		}
	}
}
