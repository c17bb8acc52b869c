/*
 * Hit-test contract: whether a point lies on the drawn object.
 */
package com.alvator.canvas.corego;

import java.awt.Point;

public interface Drawable {
    public boolean contains(Point aPoint);
}
