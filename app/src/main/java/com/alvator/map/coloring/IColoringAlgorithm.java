package com.alvator.map.coloring;

import com.alvator.map.FillData;

import java.awt.Graphics2D;
import java.awt.Rectangle;

/**
 * Provides an algorithm for filling a set of shapes with colour.
 * An algorithm is not specific to any particular set of shapes,
 * but will assign colours to a given set of shapes.
 * An algorithm could be for coloring countries,
 * for setting random colours,
 * or for setting colours associated with different values,
 * or could have a specific list of colours.
 * An algorithm could be based on string labels
 * or numeric values,
 * but these should be cast to the java <code>Comparable</code> interface
 * and associated colours selected.
 */
public interface IColoringAlgorithm
{

    /**
     * split takes a regular expression, where a bare '|' would match the empty string between
     * every character.
     */
    public static final String SPLIT_REGEXP = "\\|";    // Must escape due to use in split method
    public static final char SPLIT_CHAR = '|';

    void setConfig(String config);

    void setData(FillData data);

    boolean supportsContinuousRange();

    void fillContinuousRange(Graphics2D g, Rectangle bounds, boolean vertical, boolean forward);

}
