/*
 * Holds the ordered list of body parts of a report body and passes lifecycle calls on to them.
 * loaded and dispose walk the list and call each part. deepCopy builds a new Body whose list holds
 * deep copies of every part, so the copy shares no parts with the original.
 */
package com.alvator.report2.logical.model;

import com.alvator.jdom.Element;
import com.alvator.sax.IBean;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/////////////////// Body

public class Body extends LogicalModelElement implements IBody, IBean {

/////////////////// IBody

public void
addBodyPart(BodyPart one)
{
	m_BodyPart.add(one);
}

public void
addBodyPart(int index, BodyPart one)
{
	m_BodyPart.add(index, one);
}

public void
addAllBodyParts(Collection<BodyPart> all)
{
	m_BodyPart.addAll(all);
}

public int
indexOfBodyPart(BodyPart one)
{
	return m_BodyPart.indexOf(one);
}

public void
removeBodyPart(BodyPart one)
{
	m_BodyPart.remove(one);
}

public void
removeAllBodyParts(Collection all)
{
	m_BodyPart.removeAll(all);
}

public void
removeAllBodyParts()
{
	m_BodyPart.clear();
}

public BodyPart
getBodyPart(int index)
{
	return m_BodyPart.get(index);
}

public int
getBodyPartCount()
{
	return m_BodyPart.size();
}

public Iterator<BodyPart>
getBodyPartIterator()
{
	return m_BodyPart.iterator();
}

public List<BodyPart>
getBodyPartList()
{
	// Returns the backing list itself, so changes made through it change this body.
	// setBodyPartList likewise stores the given list without copying it.
	return m_BodyPart;
}

public void
setBodyPartList(List<BodyPart> body)
{
	m_BodyPart = body;
}

protected List<BodyPart>	m_BodyPart = new ArrayList<>();

/////////////////// SAX

public static boolean isHidden(String attr) {
	return false;
}

/////////////////// IBean delegates

public String getTagName() { return "body"; }
public void loaded()
{
	// The body's own state is loaded before its parts, which are then loaded in list order.
	super.loaded();
	Iterator it = m_BodyPart.iterator();
	while (it.hasNext()) {
		IBean body = (IBean) it.next();
		body.loaded();
	}
}
public void dispose()
{
	// After every part is disposed, the list reference is set to null, so the body holds no parts
	// afterwards.
	if (m_BodyPart != null) {
		Iterator it = m_BodyPart.iterator();
		while (it.hasNext()) {
			IBean body = (IBean) it.next();
			body.dispose();
		}
	}
	m_BodyPart = null;
}
public Object shallowCopy()
	throws InstantiationException, IllegalAccessException
{
	return (Body) super.shallowCopy();
}
public void copyAttrs(Element element)
{
	super.copyAttrs(element);
}
public Body deepCopy()
{
	Body copy = new Body();
	copyInto(copy);
	return copy;
}
protected void copyInto(Body copy)
{
	super.copyInto(copy);
	// A new list is made so the copy never shares the source's list. Each part is copied through
	// its own deepCopy, and order is kept.
	copy.m_BodyPart = new ArrayList<>();
	Iterator it = m_BodyPart.iterator();
	while (it.hasNext()) {
		BodyPart body = (BodyPart) it.next();
		copy.addBodyPart(body.deepCopy());
	}
}

}
