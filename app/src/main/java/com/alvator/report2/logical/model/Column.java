/*
 * A column in the logical model: a width, a space-after value and an ordered list of body parts.
 * loaded and dispose are passed on to each body part. deepCopy copies the parts recursively, while
 * shallowCopy adds only the width and space-after on top of the base copy.
 */
package com.alvator.report2.logical.model;

import com.alvator.jdom.Element;
import com.alvator.sax.IBean;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class Column extends LogicalModelElement implements IBean, IBody {

	public static boolean isHidden(String propId) {
		return false;
	}

	public String getTagName() {
		return "column";
	}
	public void loaded() {
		super.loaded();
		for (Iterator itor = m_BodyPart.iterator(); itor.hasNext();) {
			IBean bodyPart = (IBean) itor.next();
			bodyPart.loaded();
		}
	}
	/**
	 * Leaves the list null, so any later call that uses it, such as loaded or addBodyPart, throws
	 * a NullPointerException. The null check lets dispose run twice.
	 */
	public void dispose() {
		if (m_BodyPart != null) {
			for (Iterator itor = m_BodyPart.iterator(); itor.hasNext();) {
				IBean bodyPart = (IBean) itor.next();
				bodyPart.dispose();
			}
		}
		m_BodyPart = null;
	}
	public void copyAttrs(Element e) {
		// Width and SpaceAfter are written as decimal integers, before the base-class attributes.
		e.setAttribute("Width", Integer.toString(m_Width));
		e.setAttribute("SpaceAfter", Integer.toString(m_SpaceAfter));
		super.copyAttrs(e);
	}
	public Object shallowCopy()
		throws InstantiationException, IllegalAccessException {
		Column o = (Column)super.shallowCopy();
		o.m_Width = m_Width;
		o.m_SpaceAfter = m_SpaceAfter;
		return o;
	}
	
	public void addBodyPart(BodyPart bodyPart) {
		m_BodyPart.add(bodyPart);
	}
	public void addBodyPart(int index, BodyPart bodyPart) {
		m_BodyPart.add(index, bodyPart);
	}
	public void addAllBodyParts(Collection<BodyPart> bodyPartList) {
		m_BodyPart.addAll(bodyPartList);
	}
	public int indexOfBodyPart(BodyPart bodyPart) {
		return m_BodyPart.indexOf(bodyPart);
	}
	public void removeBodyPart(BodyPart bodyPart) {
		m_BodyPart.remove(bodyPart);
	}
	public void removeAllBodyParts(Collection bodyPartList) {
		m_BodyPart.removeAll(bodyPartList);
	}
	public void removeAllBodyParts() {
		m_BodyPart.clear();
	}
	public BodyPart getBodyPart(int index) {
		return m_BodyPart.get(index);
	}
	public int getBodyPartCount() {
		return m_BodyPart.size();
	}
	public Iterator<BodyPart> getBodyPartIterator() {
		return m_BodyPart.iterator();
	}
	public List<BodyPart> getBodyPartList() {
		// Returns the live list, so changes made through it change the column directly.
		return m_BodyPart;
	}
	/**
	 * Uses the given list as it is; the list is not copied.
	 */
	public void setBodyPartList(List<BodyPart> l) {
		m_BodyPart = l;
	}  
	public int getWidth() {
		return m_Width;
	}
	public void setWidth(int  width) {
		m_Width = width;
	}
	public int getSpaceAfter() {
		return m_SpaceAfter;
	}
	public void setSpaceAfter(int  spaceAfter) {
		m_SpaceAfter = spaceAfter;
	}
	protected List<BodyPart> m_BodyPart = new ArrayList<>(); 
    protected int m_Width;
    protected int m_SpaceAfter;
	public Column deepCopy() {
		Column n = new Column();
		copyInto(n);
		return n;
	}
	protected void copyInto(Column n) {
		super.copyInto(n);
		n.m_Width = m_Width;
		n.m_SpaceAfter = m_SpaceAfter;
		// The copy gets its own list before parts are added, so adding never touches the
		// original's list. Each part is deep-copied, so the two columns share no body parts.
		n.m_BodyPart = new ArrayList<>();
		for (Iterator itor = m_BodyPart.iterator(); itor.hasNext();) {
			BodyPart o = (BodyPart) itor.next();
			n.addBodyPart(o.deepCopy());
		}
	}
}
