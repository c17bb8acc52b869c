/*
 * Shifts a render context while keeping the net offset, so revert can undo both axes and revertY
 * only the vertical one.
 */
package com.alvator.report2.physical;

class Translator {
    public Translator(GraphicalRenderContext rc) {
        m_Context = rc;
    }

    public void translate(int dx, int dy) {
        m_X += dx;
        m_Y += dy;
        m_Context.translate(dx, dy);
    }

    public void revert() {
        m_Context.translate(-m_X, -m_Y);
        m_X = m_Y = 0;
    }

    public void revertY() {
        m_Context.translate(0, -m_Y);
        m_Y = 0;
    }

    public int getY() {
        return m_Y;
    }

    private GraphicalRenderContext m_Context;
    /**
     * Sums of all shifts since the last revert.
     */
    private int m_X, m_Y;
}
