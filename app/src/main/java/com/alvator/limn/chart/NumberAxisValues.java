/*
 * Turns numeric data keys into a rounded axis range and a list of labelled tick positions.
 * Construction finds the minimum and maximum and rounds them outward to a start and stop value at
 * the larger power-of-ten magnitude. Tick positions are computed on the first getPositionCount or
 * getPosition call and then cached. Padding squeezes both tick locations and getLocation results
 * away from the ends, but it reaches cached ticks only if they are computed after
 * setPaddingPercent, which leaves the cache flag alone. makeClone shares the key and position
 * arrays, so positions padded through one object are seen by the other.
 */
package com.alvator.limn.chart;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

/** Number axes values - maps a range of numbers onto tick positions.
 */
public class NumberAxisValues implements IAxisValues {

    /**
     * Null keys count as 0, and each non-null entry must be a Number for the cast to succeed.
     */
    public NumberAxisValues(Object[] labels, boolean startAtZero, boolean showLabels) {
        m_Keys = new double[labels.length];
        m_StartAtZero = startAtZero;
        m_ShowLabels = showLabels;
        for (int ix = 0; ix < labels.length; ix++) {
            m_Keys[ix] = labels[ix] != null ? ((Number) labels[ix]).doubleValue() : 0;
        }
        construct();
        m_PositionsDirty = true;
    }

    public NumberAxisValues(Number[] labels, boolean startAtZero, boolean showLabels) {
        m_Keys = new double[labels.length];
        m_StartAtZero = startAtZero;
        m_ShowLabels = showLabels;
        for (int ix = 0; ix < labels.length; ix++) {
            m_Keys[ix] = labels[ix] != null ? labels[ix].doubleValue() : 0;
        }
        construct();
        m_PositionsDirty = true;
    }

    public NumberAxisValues(double[] labels, boolean startAtZero, boolean showLabels) {
        // The caller's array is stored as is, so rerunning construct picks up changes made to it.
        m_Keys = labels;
        m_StartAtZero = startAtZero;
        m_ShowLabels = showLabels;
        construct();
        m_PositionsDirty = true;
    }

    public void setShowLabels(boolean showLabels) {
        m_ShowLabels = showLabels;
    }

    public void setShowAxis(boolean showAxis) {
        m_ShowAxis = showAxis;
    }

    public void setFormat(NumberFormat format) {
        m_Format = format;
        m_PositionsDirty = true;
    }

    /**
     * For example, 10 gives an offset of 0.1 and a scale of 0.8, mapping 0..1 onto 0.1..0.9, while
     * 50 collapses every location to 0.5. Padding of 0 or less is skipped because both uses test
     * for an offset above 0.
     */
    public void setPaddingPercent(int percent) {
        m_PaddingOffset = percent / 100.0;
        m_PaddingScale = 1.0 - (double) percent / 50.0;
    }

    public NumberAxisValues makeClone() {
        NumberAxisValues clone = new NumberAxisValues();
        clone.m_Minimum = m_Minimum;
        clone.m_Maximum = m_Maximum;
        clone.m_Magnitude = m_Magnitude;
        clone.m_Keys = m_Keys;  // sharing
        clone.m_Positions = m_Positions; // sharing
        clone.m_StartAtZero = m_StartAtZero;
        clone.m_StartValue = m_StartValue;
        clone.m_StopValue = m_StopValue;
        clone.m_Format = m_Format;
        clone.m_ShowLabels = m_ShowLabels;
        clone.m_ShowAxis = m_ShowAxis;
        clone.m_PaddingOffset = m_PaddingOffset;
        clone.m_PaddingScale = m_PaddingScale;
        clone.m_PositionsDirty = m_PositionsDirty;
        return clone;
    }

    @Override
    public double getStepSize() {
        // With no keys the step is 0.5; otherwise there is one slot per key, so 4 keys give 0.25.
        if (m_Keys.length == 0) {
            return 0.5;
        }
        return 1.0 / (double) m_Keys.length;
    }

    protected NumberAxisValues() {

    }

    protected double getStartValue() {
        return m_StartValue;
    }

    protected double getStopValue() {
        return m_StopValue;
    }

    /**
     * With no keys, the minimum and maximum keep their previous values, which are 0 on a new
     * instance.
     */
    public void construct() {
        // find the minimum and maximum of the keys
        if (m_Keys.length > 0) {
            m_Minimum = m_Keys[0];
            m_Maximum = m_Keys[0];
            for (int ix = 1; ix < m_Keys.length; ix++) {
                if (m_Keys[ix] < m_Minimum) {
                    m_Minimum = m_Keys[ix];
                } else if (m_Keys[ix] > m_Maximum) {
                    m_Maximum = m_Keys[ix];
                }
            }
        }
        calculateRange();
    }

    @Override
    public int getPositionCount() {
        if (m_PositionsDirty) {
            calculatePositions();
        }
        return m_Positions.length;
    }

    @Override
    public IAxisValues.Position getPosition(int ix) {
        if (m_PositionsDirty) {
            calculatePositions();
        }
        return m_Positions[ix];
    }

    // 0.0-1.0
    @Override
    public double getLocation(Object label) {
        // A zero-width range would divide by zero, so every key then maps to 0.0.
        if (m_StopValue == m_StartValue) {
            return 0.0;
        }
        // For example, start 0, stop 200 and key 50 give 0.25, which becomes 0.3 with 10 percent
        // padding.
        double loc = (((Number) label).doubleValue() - m_StartValue) / (m_StopValue - m_StartValue);
        if (m_PaddingOffset > 0) {
            loc = m_PaddingOffset + loc * m_PaddingScale;
        }
        return loc;
    }

    public double getMinimum() {
        return m_Minimum;
    }

    public double getMaximum() {
        return m_Maximum;
    }

    @Override
    public boolean isShowTickLabels() {
        return m_ShowLabels;
    }

    @Override
    public boolean isShowAxis() {
        return m_ShowAxis;
    }

    private void calculateRange() {
        // For example, min 3 and max 270 have magnitudes 0 and 2, so the start rounds down to 0
        // and the stop rounds up to 300.
        m_Magnitude = Math.max(calcMagnitude(m_Minimum), calcMagnitude(m_Maximum));
        // Starting at zero applies only when the minimum is above 0; a zero or negative minimum is
        // rounded down instead.
        if (m_Minimum > 0 && m_StartAtZero) {
            m_StartValue = 0;
        } else {
            m_StartValue = roundDown(m_Minimum, m_Magnitude);
        }
        m_StopValue = roundUp(m_Maximum, m_Magnitude);
    }

    private void calculatePositions() {
        // Magnitude is recomputed because the halving below lowers it, and an earlier call may
        // have left it lowered.
        m_Magnitude = Math.max(calcMagnitude(m_Minimum), calcMagnitude(m_Maximum));
        double step = 1.0;
        if (m_Magnitude > 0) {
            for (int ix = 0; ix < m_Magnitude; ix++) {
                step *= 10;
            }
        } else {
            for (int ix = 0; ix > m_Magnitude; ix--) {
                step /= 10;
            }
        }
        // fewer than 4 steps: halve the step size
        if ((m_StopValue - m_StartValue) / step < 4) {
            step /= 2;
            m_Magnitude--;
        }
        List<IAxisValues.Position> positions = new ArrayList<IAxisValues.Position>();
        positions.add(new IAxisValues.Position(formatValue(m_StartValue), 0.0));
        double pos = m_StartValue;
        // Steps end before the stop value, which is added afterwards as the fixed stop entry.
        while (pos < m_StopValue) {
            pos += step;
            // Rounding down to the tick magnitude removes upward drift from repeated addition; for
            // example, 0.30000000000000004 at magnitude -1 becomes 0.3.
            double rounded = roundDown(pos, m_Magnitude);
            // The stop value is excluded here because it is always added last at exactly 1.0,
            // which avoids a duplicate end tick.
            if (rounded >= m_StopValue) {
                break;
            }
            double loc = (rounded - m_StartValue) / (m_StopValue - m_StartValue);
            positions.add(new IAxisValues.Position(formatValue(rounded), loc));
        }
        positions.add(new IAxisValues.Position(formatValue(m_StopValue), 1.0));
        m_Positions = new IAxisValues.Position[positions.size()];
        positions.toArray(m_Positions);
        if (m_PaddingOffset > 0) {
            applyPositionPadding();
        }
        m_PositionsDirty = false;
    }

    private void applyPositionPadding() {
        for (int ix = 0; ix < m_Positions.length; ix++) {
            double origLoc = m_Positions[ix].location;
            // Changes the Position objects in place, so a clone sharing the array sees the padded
            // locations.
            m_Positions[ix].location = m_PaddingOffset + origLoc * m_PaddingScale;
        }
    }

    private int calcMagnitude(double d) {
        // Zero has no order of magnitude, so it counts as 0.
        if (d == 0.0) {
            return 0;
        }
        int mag = 0;
        double tmp = Math.abs(d);
        if (tmp < 1) {
            // 0.05 needs two multiplications to reach 5, giving -2, and 270 divides twice to 2.7,
            // giving 2. Values from 1 up to 10 give 0.
            while (tmp < 1) {
                tmp *= 10;
                mag--;
            }
        } else {
            while (tmp > 10) {
                tmp /= 10;
                mag++;
            }
        }
        return mag;
    }

    private String formatValue(double d) {
        if (m_Format == null) {
            initFormat();
        }
        return m_Format.format(d);
    }

    private void initFormat() {
        m_Format = NumberFormat.getNumberInstance();
        m_Format.setGroupingUsed(true);
        // Decimal places follow the magnitude at first use, so -2 allows two fraction digits; a
        // format passed to setFormat is used as given.
        m_Format.setMaximumFractionDigits(m_Magnitude < 0 ? -m_Magnitude : 0);
    }

    /**
     * Floors d at the given power of ten: 270 at magnitude 2 gives 200, and 0.057 at -2 gives
     * 0.05. Negative values move away from zero, so -3 at magnitude 1 gives -10.
     */
    private double roundDown(double d, int mag) {
        double tmp = d;
        if (mag < 0) {
            for (int ix = 0; ix > mag; ix--) {
                tmp *= 10;
            }
            tmp = Math.floor(tmp);
            for (int ix = 0; ix > mag; ix--) {
                tmp /= 10;
            }
        } else {
            for (int ix = 0; ix < mag; ix++) {
                tmp /= 10;
            }
            tmp = Math.floor(tmp);
            for (int ix = 0; ix < mag; ix++) {
                tmp *= 10;
            }
        }
        return tmp;
    }

    /**
     * Ceiling counterpart of roundDown; 270 at magnitude 2 gives 300, and 0.051 at -2 gives 0.06.
     */
    private double roundUp(double d, int mag) {
        double tmp = d;
        if (mag < 0) {
            for (int ix = 0; ix > mag; ix--) {
                tmp *= 10;
            }
            tmp = Math.ceil(tmp);
            for (int ix = 0; ix > mag; ix--) {
                tmp /= 10;
            }
        } else {
            for (int ix = 0; ix < mag; ix++) {
                tmp /= 10;
            }
            tmp = Math.ceil(tmp);
            for (int ix = 0; ix < mag; ix++) {
                tmp *= 10;
            }
        }
        return tmp;
    }

    @Override
    public String toString() {
        return "NumberAxisValues(min="+m_Minimum+",max="+m_Maximum+",start="+m_StartValue+",stop="+m_StopValue+
                ",padOff="+m_PaddingOffset+",padScale="+m_PaddingScale;
    }


    private double m_Minimum;
    private double m_Maximum;
    /**
     * Power of ten that ticks are rounded to; calculatePositions lowers it by one when it halves
     * the step.
     */
    private int m_Magnitude;
    private double[] m_Keys;
    private IAxisValues.Position[] m_Positions;
    private boolean m_StartAtZero;
    private double m_StartValue;
    private double m_StopValue;
    private NumberFormat m_Format;
    private boolean m_ShowLabels;
    private boolean m_ShowAxis = true;
    private double m_PaddingOffset;
    private double m_PaddingScale = 1.0;
    /**
     * Set by the constructors and setFormat, and cleared once the positions have been computed.
     */
    private boolean m_PositionsDirty;

}
