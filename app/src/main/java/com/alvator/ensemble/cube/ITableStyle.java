/*
 * Maps a tree depth to the colour used at that depth.
 */
package com.alvator.ensemble.cube;

import java.awt.Color;

public interface ITableStyle {
    Color getTreeColor(int d);
}
