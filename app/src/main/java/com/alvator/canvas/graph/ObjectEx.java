/*
 * Base for graph objects, holding an optional map of user properties and running change
 * notification in two phases: buildUpdateSet gathers the objects to notify, then update is called
 * on each.
 */
package com.alvator.canvas.graph;

import com.alvator.arch.ElxLoggerJ;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ObjectEx implements Cloneable {
	/**
	 * Returns a new empty map on each call, so edits to it go nowhere.
	 */
	public Map<String, String> getProperties() {
		return new HashMap<String, String>();
	}

	public void setProperty(String name, String value) {
		// With assertions on this throws; with them off the call does nothing.
		assert false : "setProperty(" + name + "," + value + ") ignored";
	}

	public Map<String, String> getUserProperties() {
		// Null rather than an empty map when no user property was ever set.
		if (m_UserProperties == null)
			return null;
		return Collections.unmodifiableMap(m_UserProperties);
	}

	public void setUserProperty(String name, String value) {
		if (m_UserProperties == null)
			m_UserProperties = new HashMap<String, String>();
		m_UserProperties.put(name, value);
	}

	public void setUserProperty(String name, boolean flag) {
		// Flags are stored as Yes or No, and isUserProperty is true only for exactly Yes.
		setUserProperty(name, flag ? "Yes" : "No");
	}

	public void removeUserProperty(String name) {
		if (m_UserProperties == null)
			return;
		m_UserProperties.remove(name);
	}

	public String getUserProperty(String name) {
		if (m_UserProperties == null)
			return null;
		return m_UserProperties.get(name);
	}

	public boolean isUserProperty(String name) {
		return "Yes".equals(getUserProperty(name));
	}

	// Support for property changes, and observation of same
	//
	public void changed(String propertyName) {
		// Gathering into a set first means each object gets update once even if added more than
		// once.
		Set<ObjectEx> asSet = new HashSet<ObjectEx>();
		buildUpdateSet(asSet, propertyName);
		Iterator<ObjectEx> iter = asSet.iterator();
		while (iter.hasNext()) {
			iter.next().update(propertyName);
		}
	}

	/**
	 * If additional objects need to be notified, if a change occurs, override to extend update set
	 */
	public void buildUpdateSet(Set<ObjectEx> accumulator, String updateToken) {
		accumulator.add(this);
	}

	/**
	 * Invoked on each member of the update set after buildUpdateSet has been completed.
	 */
	protected void update(String token) {
	}

	public Object clone() {
		try {
			ObjectEx copy = (ObjectEx) super.clone();
			// The map is copied so the clone and the original no longer share user properties.
			if (m_UserProperties != null) {
				copy.m_UserProperties = new HashMap<String, String>();
				copy.m_UserProperties.putAll(m_UserProperties);
			}
			return copy;
		} catch (Exception ex) {
			ElxLoggerJ.getLogger(ObjectEx.class).error("PropertyOwner: Clone error " + ex, ex);
			return null;
		}
	}

	private Map<String, String> m_UserProperties;

	private static final long serialVersionUID = 1L;
}
