/*
 * Draws a wavy line along any shape. The outline is flattened into straight segments, each walked
 * in fixed steps with points pushed sideways along its normal. The resulting polyline is stroked
 * with a BasicStroke to give a fillable outline.
 */
package com.alvator.graphics.util;

import java.awt.BasicStroke;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;

/**
 * A stroke that draws a wave along the outline: the path is flattened and followed in steps of
 * wavelength / detail, each point pushed sideways by amplitude * sin(2 pi s / wavelength).
 */
public class WaveStroke implements Stroke {

   public WaveStroke(float detail, float wavelength, float amplitude) {
      // Values of zero or less become 1, so step and phase never divide by zero.
      m_Detail = detail <= 0 ? 1 : detail;
      m_Wavelength = wavelength <= 0 ? 1 : wavelength;
      m_Amplitude = amplitude;
      // The wave line is half the amplitude wide, never thinner than 1.
      m_Line = new BasicStroke(Math.max(1f, amplitude / 2f));
   }

   public Shape createStrokedShape(Shape shape) {
      GeneralPath result = new GeneralPath();
      float[] c = new float[6];
      float step = m_Wavelength / m_Detail;
      float lastX = 0, lastY = 0, moveX = 0, moveY = 0, s = 0;
      boolean started = false;
      // Flatness 1 turns curves into lines, so only move, line and close segments arrive.
      for (PathIterator it = shape.getPathIterator(null, 1); !it.isDone(); it.next()) {
         int type = it.currentSegment(c);
         if (type == PathIterator.SEG_MOVETO) {
            lastX = moveX = c[0];
            lastY = moveY = c[1];
            s = 0;
            result.moveTo(lastX, lastY);
            started = true;
            continue;
         }
         float x = c[0], y = c[1];
         if (type == PathIterator.SEG_CLOSE) {
            x = moveX;
            y = moveY;
         }
         if (!started) {
            result.moveTo(lastX, lastY);
            started = true;
         }
         float dx = x - lastX, dy = y - lastY;
         float len = (float) Math.sqrt(dx * dx + dy * dy);
         if (len > 0) {
            float nx = -dy / len, ny = dx / len;
            // With wavelength 10 and detail 5 the step is 2; a segment of length 7 gets points at
            // 2, 4 and 6, and its end point is not added.
            for (float d = step; d <= len; d += step) {
               float off = (float) (m_Amplitude * Math.sin(2 * Math.PI * (s + d) / m_Wavelength));
               result.lineTo(lastX + dx * d / len + nx * off, lastY + dy * d / len + ny * off);
            }
            // Carrying the walked distance in s keeps the wave in phase across corners; it
            // restarts at 0 on each move.
            s += len;
         }
         lastX = x;
         lastY = y;
      }
      return m_Line.createStrokedShape(result);
   }

   private final float m_Detail;
   private final float m_Wavelength;
   private final float m_Amplitude;
   private final BasicStroke m_Line;
}
