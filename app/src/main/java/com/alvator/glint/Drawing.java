/*
 * Rasterizes lines, polylines, circles and thick points onto an AWT Graphics, plotting each point
 * as a one-pixel line. The pen-based methods set the Graphics color from the pen and divide its
 * width by 20 before calling the integer line routine. That routine plots a centered square of
 * that size per step when the width exceeds one.
 */
package com.alvator.glint;

import java.awt.Graphics;

/**
 * Simple drawing tools.
 * <p>
 * Provides basic line-drawing, this allows for line width to be supported.
 */
public final class Drawing {
   private Drawing(){
   }

   public static void drawLine(
      Graphics gc,
      Pen pen,
      int xa,
      int ya,
      int xb,
      int yb){
      gc.setColor(pen.getColor().getAWTColor());
      // Integer division: pen width 45 gives 2, and anything under 40 gives 0 or 1, both of which
      // take the single-pixel path.
      drawLine(gc, (pen.getWidth() / 20), pen.getStyle(), xa, ya, xb, yb);
   }

   public static void drawPolyline(
      Graphics gc,
      Pen pen,
      int[] x,
      int[] y){
      gc.setColor(pen.getColor().getAWTColor());
      int width = (pen.getWidth() / 20);
      byte style = pen.getStyle();
      // Joins consecutive points; fewer than two points draw nothing, and y must be at least as
      // long as x.
      for(int i = 0; i < x.length - 1; i++){
         drawLine(gc, width, style, x[i], y[i], x[i + 1], y[i + 1]);
      }
   }

   public static void drawLine(
      Graphics gc,
      int width,
      int style,
      int xa,
      int ya,
      int xb,
      int yb){
      boolean steep = false;
      // Steep lines swap x and y so the loop advances along the longer axis; the steep branches
      // swap them back when plotting.
      if(Math.abs(xb - xa) < Math.abs(yb - ya)){
         steep = true;
         int t = xa;
         xa = ya;
         ya = t;
         t = xb;
         xb = yb;
         yb = t;
      }
      // Swapping the ends makes x increase, leaving ysteps to carry the y direction.
      if(xb < xa){
         int t = xa;
         xa = xb;
         xb = t;
         t = ya;
         ya = yb;
         yb = t;
      }
      int ysteps = (yb > ya)? +1: -1;
      int dx = Math.abs(xb - xa);
      int dy = Math.abs(yb - ya);
      int x = xa;
      int y = ya;
      // Integer error term of the midpoint line method. For (0,0) to (4,2), dx is 4, dy is 2 and w
      // starts at 0; the loop plots (0,0), (1,0), (2,1), (3,1). It runs dx times, so the end point
      // is not plotted and a zero-length line plots nothing.
      int w = 2 * dy - dx;
      if(width > 1){
         for(int i = 0; i < dx; ++i){
            if(steep){
               drawPixel(gc, y, x, width, width);
            }else{
               drawPixel(gc, x, y, width, width);
            }
            ++x;
            if(w > 0){
               y += ysteps;
               w += 2 * (dy - dx);
            }else{
               w += 2 * dy;
            }
         }
      }else{
         for(int i = 0; i < dx; ++i){
            if(steep){
               drawPixel(gc, y, x);
            }else{
               drawPixel(gc, x, y);
            }
            ++x;
            if(w > 0){
               y += ysteps;
               w += 2 * (dy - dx);
            }else{
               w += 2 * dy;
            }
         }
      }
   }

   public static void drawCircle(
      Graphics gc,
      int xc,
      int yc,
      int radius){
      int x = 0;
      int y = radius;
      // Midpoint circle decision value; the loop walks one octant from the top until y meets x,
      // and circlePoint mirrors each step into all eight octants.
      float d = (float)1.25 - radius;
      circlePoint(gc, xc, yc, x, y);
      while(y > x){
         if(d < 0){
            d += 2 * x + 3;
            ++x;
         }else{
            d += 2 * (x - y) + 5;
            ++x;
            --y;
         }
         circlePoint(gc, xc, yc, x, y);
      }
   }

   public static void drawPixel(
      Graphics gc,
      int xc,
      int yc,
      int width,
      int height){
      // Centers the block on the point: width 3 at x 10 covers 9 to 11, and width 2 covers 9 to
      // 10.
      xc -= (width / 2);
      yc -= (height / 2);
      for(int y = yc; y < yc + height; ++y){
         gc.drawLine(xc, y, xc + width - 1, y);
      }
   }

   public static void drawPixel(
      Graphics gc,
      int x,
      int y){
      gc.drawLine(x, y, x, y);
   }

   private static void circlePoint(
      Graphics gc,
      int x,
      int y,
      int xx,
      int yy){
      drawPixel(gc, x + xx, y + yy);
      drawPixel(gc, x + xx, y - yy);
      drawPixel(gc, x - xx, y + yy);
      drawPixel(gc, x - xx, y - yy);
      drawPixel(gc, x + yy, y + xx);
      drawPixel(gc, x + yy, y - xx);
      drawPixel(gc, x - yy, y + xx);
      drawPixel(gc, x - yy, y - xx);
   }
}
