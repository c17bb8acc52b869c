package com.alvator.graphics;

import java.awt.BasicStroke;
import java.awt.Stroke;

/**
 * Shared drawing constants.
 */
public interface GraphicsConstants {
   /** The thinnest line the device can draw. */
   Stroke THIN_LINE = new BasicStroke(0);
}
