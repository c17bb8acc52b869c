/*
 * Contract for objects that can list their child GOs.
 */
package com.alvator.canvas.corego;

import java.util.List;

public interface IParentGO {
    public List<GO> getChildGOs();
}
