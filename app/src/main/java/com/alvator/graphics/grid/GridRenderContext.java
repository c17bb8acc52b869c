package com.alvator.graphics.grid;

import java.awt.Graphics2D;

/**
 * Holds the Graphics2D used to render a grid.
 */
public class GridRenderContext {

    /** Graphics */
    protected Graphics2D m_Graphics;

    /**
     * Create a new GridRenderContext.
     */
    public GridRenderContext() {

    }

    /**
     * Create a new GridRenderContext.
     *
     * @param g The graphics object to use
     */
    public GridRenderContext( final Graphics2D g ) {

        // Holds the caller's Graphics2D; state set on it persists after drawing.
        m_Graphics = g;
    }

    /**
     * Get the graphics object to use.
     *
     * @return The graphics object
     */
    public Graphics2D getGraphics() {

        return m_Graphics;
    }
}
