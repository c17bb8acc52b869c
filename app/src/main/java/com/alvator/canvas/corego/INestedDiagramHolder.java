package com.alvator.canvas.corego;

/**
 *
 * The GO is a holder of a nested diagram
 *
 */

public interface INestedDiagramHolder {
    /**
     * The diagram held inside this shape, used for nested ids.
     */
    Diagram getNestedDiagram();
}
