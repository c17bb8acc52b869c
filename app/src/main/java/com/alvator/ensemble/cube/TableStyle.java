/*
 * Precomputes one colour per tree depth, from 0 up to the total depth inclusive, by blending a
 * start colour into an end colour. Lookups then only index the stored array.
 */
package com.alvator.ensemble.cube;

import java.awt.Color;

public class TableStyle implements ITableStyle {
    private int m_TotalDepth;
    private Color m_Depth0;
    private Color m_Depth100;
    private Color[] m_Colors;

    public TableStyle(Color depth0, Color depth100, int totalDepth) {
        m_Depth0 = depth0;
        m_Depth100 = depth100;
        m_TotalDepth = totalDepth;
        // The extra slot holds both end colours, at depth 0 and at the full depth.
        m_Colors = new Color[totalDepth + 1];
        for (int i = 0; i <= totalDepth; i++) {
            m_Colors[i] = calcTreeColor(i);
        }
    }

    public Color getTreeColor(int d) {
        // Throws ArrayIndexOutOfBoundsException for d outside 0 to total depth, and returns null
        // if either end colour was null.
        return m_Colors[d];
    }

    // Linear interpolation between the depth 0 and full-depth colours
    private Color calcTreeColor(int depth) {
        if (m_Depth0 == null || m_Depth100 == null) {
            return null;
        }
        // Avoids dividing by zero, so a total depth of 0 leaves one entry with the start colour.
        if (m_TotalDepth == 0) {
            return m_Depth0;
        }
        // With total depth 4 and depth 1 the factor is 0.25, so red going from 0 to 200 becomes 0
        // + (int)(0.25 * 200) = 50.
        double factor = (double) depth / m_TotalDepth;
        int r0 = m_Depth0.getRed();
        int g0 = m_Depth0.getGreen();
        int b0 = m_Depth0.getBlue();
        int a0 = m_Depth0.getAlpha();
        int r100 = m_Depth100.getRed();
        int g100 = m_Depth100.getGreen();
        int b100 = m_Depth100.getBlue();
        int a100 = m_Depth100.getAlpha();
        int rNew = r0 + (int) (factor * (r100 - r0));
        int gNew = g0 + (int) (factor * (g100 - g0));
        int bNew = b0 + (int) (factor * (b100 - b0));
        int aNew = a0 + (int) (factor * (a100 - a0));
        return new Color(rNew, gNew, bNew, aNew);
    }
}
