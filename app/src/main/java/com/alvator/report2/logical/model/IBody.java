/*
 * Exposes a document body's ordered parts through a list, an iterator, a count, index lookup and
 * appending.
 */
package com.alvator.report2.logical.model;

import java.util.Iterator;
import java.util.List;

/**
 * Body of a document.
 */
public interface IBody {
	public List<BodyPart> getBodyPartList();
	public Iterator<BodyPart> getBodyPartIterator();
	public void addBodyPart(BodyPart part);
	public int getBodyPartCount();
	public BodyPart getBodyPart(int n);
}
