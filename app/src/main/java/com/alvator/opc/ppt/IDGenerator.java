package com.alvator.opc.ppt;

/**
 * ID generator for a presentation.
 */
public class IDGenerator {

    /**
     * ID generator.
     */
    public IDGenerator() {
        // Do nothing.
    }

    /**
     * Returns the next SHAPE ID.
     */
    public String getShapeNo() {
        // Pre-increment, so the first shape number returned is 101. Each Slide shares the
        // Presentation's generator, so numbers stay distinct across all slides of one
        // presentation.
        return String.valueOf(++m_ShapeNo);
    }

    /**
     * Returns the next unique ID.
     */
    public String getUniqueId() {
        return String.valueOf(++m_UniqueId);
    }

    // private data members.
    private int m_ShapeNo = 100;
    /**
     * Kept separate from m_ShapeNo. The first unique ID is 1401, and the two series are not
     * checked against each other.
     */
    private int m_UniqueId = 1400;
}
