/*
 * Interns relationship types by name in a static registry, so types compare and hash by name and
 * each name keeps the cascadesDelete flag it was first created with.
 */
package com.alvator.canvas.graph;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public final class RelType implements Serializable {

	public String getName() {
		return m_Name;
	}

	public boolean cascadesDelete() {
		return m_CascadesDelete;
	}

	public int hashCode() {
		return m_Name.hashCode();
	}

	public boolean equals(Object o2) {
		if (!(o2 instanceof RelType)) {
			return false;
		}
		return this.getName().equals(((RelType) o2).getName());
	}

	public static RelType lookup(String name) {
		return RELTYPES.get(name);
	}

	public static RelType create(String name, boolean cascadesDelete) {
		RelType r = RELTYPES.get(name);
		// An existing name wins: create("Owns", false) returns the built-in Owns, which still
		// cascades.
		if (r != null) {
			return r;
		}
		return new RelType(name, cascadesDelete);
	}

	private RelType(String name, boolean cascadesDelete) {
		m_Name = name;
		m_CascadesDelete = cascadesDelete;
		RELTYPES.put(name, this);
	}

	private String m_Name;
	private boolean m_CascadesDelete;
	/**
	 * Declared before the constants because static fields initialize in order, and each constant's
	 * create call uses this map.
	 */
	private static final Map<String, RelType> RELTYPES = new HashMap<String, RelType>();

	public static final RelType Owns = create("Owns", true);
	public static final RelType IsViewedBy = create("IsViewedBy", true);
	public static final RelType Contains = create("Contains", true);
	public static final RelType Repaints = create("Repaints", false);
	public static final RelType Connects = create("Connects", true);
}
