/*
 * Stands for empty or unrecognised shapefile records: type 0, with no name, bounds or geometry,
 * and it is never hit.
 */
package com.alvator.map.shapefile;

import java.awt.Shape;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

public final class SHPNull extends SHPShape {

	private SHPNull() { }

	@Override
	public int getType() {
		return 0;
	}

	@Override
	public Rectangle2D getBounds() {
		return null;
	}

	@Override
	public String getName() {
		return null;
	}

	@Override
	public Shape getShape() {
		return null;
	}

	@Override
	public boolean isHit(Point2D pt) {
		return false;
	}

	/**
	 * Does nothing, so DBF attributes read for a null record are dropped.
	 */
	@Override
	public void addAttribute(String key, String value) {
	}

	/**
	 * One instance serves every null record, so it must hold no per-record state.
	 */
	public static final SHPNull NULL = new SHPNull();

}
