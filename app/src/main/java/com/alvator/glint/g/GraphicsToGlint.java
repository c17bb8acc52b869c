/*
 * Adapts AWT Graphics drawing calls to an IGlint target, multiplying every drawing coordinate and
 * size by 20 before forwarding it. Colors, pens, fonts and images are defined on the IGlint the
 * first time they are used, and the returned ids are cached here, so each distinct AWT value is
 * defined once per object. Clips are pushed on the IGlint's clip stack and counted, while a
 * user-space copy of the clip is kept for getClip. Translation moves the IGlint origin, and
 * dispose pops this object's clips and restores the origin it started with.
 */
package com.alvator.glint.g;

import com.alvator.glint.IGlint;
import com.alvator.glint.Pen;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;
import java.text.AttributedCharacterIterator;
import java.util.HashMap;
import java.util.Map;

public class GraphicsToGlint extends Graphics {

  /**
   * The initial clip is the bounds rectangle itself, with no translation applied.
   */
  public GraphicsToGlint(IGlint glint, Rectangle bounds) {
      m_Glint = glint;
      m_Bounds = bounds;
      m_Clip = bounds;
  }

  /**
   * Only the clips pushed through this object are popped, so a copy from create leaves its
   * parent's clips in place. The origin goes back to the translation this object started with; for
   * a copy made at translation (3, 4) and then translated by (2, 0), that is setOrigin(60, 80).
   */
  public void dispose() {
      for (int ii = 0; ii < m_ClipDepth; ii++) {
          m_Glint.popClip();
      }
      m_ClipDepth = 0;
      if (m_TransX != m_BaseX || m_TransY != m_BaseY) {
          m_Glint.setOrigin(m_BaseX * 20, m_BaseY * 20);
      }
  }

  public void setPaintMode() {
  }

  public void translate(int x, int y) {
      // Scaled like drawing coordinates, so translate(5, 2) on a fresh object sets the origin to
      // (100, 40); later calls add to it.
      m_TransX += x;
      m_TransY += y;
      m_Glint.setOrigin(m_TransX * 20, m_TransY * 20);
      // The clip is kept in user coordinates, so it moves opposite to the translation: bounds (0,
      // 0, 100, 100) after translate(10, 5) become a clip of (-10, -5, 100, 100).
      m_Clip = new Rectangle(m_Clip.x - x, m_Clip.y - y, m_Clip.width, m_Clip.height);
  }

  public void clearRect(int i, int i1, int i2, int i3) {
      // Do nothing.
  }

  public void clipRect(int i, int i1, int i2, int i3) {
      // Each call pushes one more clip on the IGlint and counts it, so dispose or setClip can pop
      // exactly as many.
      m_Glint.pushClip(i * 20, i1 * 20, i2 * 20, i3 * 20);
      m_ClipDepth++;
      
      // The Java-side clip is narrowed by intersection, e.g. (0, 0, 100, 100) with (50, 50, 100,
      // 100) gives (50, 50, 50, 50).
      m_Clip = m_Clip.intersection(new Rectangle(i, i1, i2, i3));
  }

  public void drawLine(int x1, int y1, int x2, int y2) {
      m_Glint.drawLine(getPenId(), x1 * 20, y1 * 20, x2 * 20, y2 * 20);
  }

  public void drawOval(int x, int y, int width, int height) {
      // Id 0 is passed as the fill so only the outline is drawn; the fill methods pass id 0 as the
      // pen instead.
      m_Glint.drawEllipse(getPenId(), NULL_FILL, x * 20, y * 20, (width * 20), (height * 20));
  }

  public void fillOval(int x, int y, int width, int height) {
      m_Glint.drawEllipse(NULL_PEN, getFillId(), x * 20, y * 20, width * 20, height * 20);
  }

  public void fillRect(int i, int i1, int i2, int i3) {
      m_Glint.drawRect(NULL_PEN, getFillId(), i * 20, i1 * 20, i2 * 20, i3 * 20);
  }

  public void setClip(int x, int y, int width, int height) {
      // Unlike clipRect, this replaces the clip: every clip this object pushed is popped and one
      // new one is pushed, leaving the depth at 1.
      for (int ii = 0; ii < m_ClipDepth; ii++) {
          m_Glint.popClip();
      }
      m_Glint.pushClip(x * 20, y * 20, width * 20, height * 20);
      m_ClipDepth = 1;

      m_Clip = new Rectangle(x, y, width, height);
  }

  public void copyArea(int i, int i1, int i2, int i3, int i4, int i5) {
      // Do nothing.
  }

  public void drawArc(int i, int i1, int i2, int i3, int i4, int i5) {
      // Do nothing.
  }

  public void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
      m_Glint.drawRoundRect(getPenId(), NULL_FILL, x * 20, y * 20, width * 20, height * 20,
                            arcWidth * 20, arcHeight * 20);
  }

  public void fillArc(int i, int i1, int i2, int i3, int i4, int i5) {
      // Do nothing.
  }

  public void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
      m_Glint.drawRoundRect(NULL_PEN, getFillId(), x * 20, y * 20, width * 20, height * 20,
                            arcWidth * 20, arcHeight * 20);
  }

  public void drawPolygon(int[] xs, int[] ys, int n) {
      // The point count is n clamped to the range 0 to xs.length, so n = 5 with three x values
      // gives three points and a negative n gives none.
      int count = Math.max(0, Math.min(n, xs.length));
      int[] tmpX = new int[count];
      int[] tmpY = new int[count];

      for (int ii = 0; ii < count; ii++) {
          tmpX[ii] = xs[ii] * 20 ;
          tmpY[ii] = ys[ii] * 20 ;
      }
      m_Glint.drawPolygon(getPenId(), NULL_FILL, tmpX, tmpY);
  }

  public void drawPolyline(int[] xs, int[] ys, int n) {
      int count = Math.max(0, Math.min(n, xs.length));
      int[] tmpX = new int[count];
      int[] tmpY = new int[count];

      for (int ii = 0; ii < count; ii++) {
          tmpX[ii] = xs[ii] * 20 ;
          tmpY[ii] = ys[ii] * 20 ;
      }
      m_Glint.drawPolyline(getPenId(), tmpX, tmpY);
  }

  public void fillPolygon(int[] xs, int[] ys, int n) {
      int count = Math.max(0, Math.min(n, xs.length));
      int[] tmpX = new int[count];
      int[] tmpY = new int[count];

      for (int ii = 0; ii < count; ii++) {
          tmpX[ii] = xs[ii] * 20 ;
          tmpY[ii] = ys[ii] * 20 ;
      }
      m_Glint.drawPolygon(NULL_PEN, getFillId(), tmpX, tmpY);
  }

  public Color getColor() {
      return m_Color;
  }

  public void setColor(Color c) {
      // Clearing the cached ids makes the next draw look the new color up in the pen and fill maps
      // instead of reusing the old color's ids.
      m_Color = c;
      m_PenId = null;
      m_ColorId = null;
  }

  public void setXORMode(Color c1) {
  }

  public Font getFont() {
      return m_Font;
  }

  public void setFont(Font font) {
      m_Font = font;
      // Clearing the id makes the next drawString look the new font up in the font map.
      m_FontId = null;
  }

  public Graphics create() {
      // The copy shares the IGlint and the original bounds and keeps this object's translation,
      // but starts with black, the default font, a clip equal to the bounds and empty id caches.
      GraphicsToGlint copy = new GraphicsToGlint(m_Glint, m_Bounds);
      // The copy's base is the current translation, so its dispose restores this origin rather
      // than the untranslated one.
      copy.m_TransX = copy.m_BaseX = m_TransX;
      copy.m_TransY = copy.m_BaseY = m_TransY;
      // This is computed after the translation is copied, so the bounds are in the copy's user
      // coordinates.
      copy.m_Clip = copy.userBounds();
      return copy;
  }

  public Rectangle getClipBounds() {
      return m_Clip;
  }

  public Shape getClip() {
      return m_Clip;
  }

  public void setClip(Shape shape) {
      if (shape == null) {
          // A null shape removes every clip this object pushed and resets the clip to the whole
          // bounds in user coordinates.
          for (int ii = 0; ii < m_ClipDepth; ii++) {
              m_Glint.popClip();
          }
          m_ClipDepth = 0;
          m_Clip = userBounds();
          return;
      }
      // Any shape is reduced to its bounding rectangle before clipping.
      Rectangle rect = shape.getBounds();
      setClip(rect.x, rect.y, rect.width, rect.height);
  }

  private Rectangle userBounds() {
      // The bounds are shifted by the opposite of the translation; with bounds at (0, 0) and
      // translation (10, 5) this gives x = -10, y = -5.
      return new Rectangle(m_Bounds.x - m_TransX, m_Bounds.y - m_TransY, m_Bounds.width, m_Bounds.height);
  }

  public void drawString(String string, int x, int y) {
      // Text is painted with the fill id of the current color.
      m_Glint.drawText(getFontId(), getFillId(), x * 20, y * 20, 1, string);
  }

  public void drawString(AttributedCharacterIterator iterator, int i, int i1) {
      // do nothing
  }

  @Deprecated
  public FontMetrics getFontMetrics(Font font) {
// TODO: How to get Fontmetrics for a glint font?
      return Toolkit.getDefaultToolkit().getFontMetrics(font);
  }

  public boolean drawImage(Image image, int dx1, int dy1, int dx2, int dy2,
                            int sx1, int sy1, int sx2, int sy2, ImageObserver imageObserver) {
      // Only the destination is scaled, and the source rectangle stays in image pixels: dx1 = 10,
      // dx2 = 30, sx1 = 0, sx2 = 50 draws a source width of 50 into destination x 200, width 400.
      // The observer is not used, and true is returned at once.
      m_Glint.drawScaledSubImage(getImageId(image), dx1 * 20, dy1 * 20, (dx2 - dx1) * 20, (dy2 - dy1) * 20,
                                 sx1, sy1, sx2 - sx1, sy2 - sy1);
      return true;
  }

  public boolean drawImage(Image image, int x, int y, int width, int height, ImageObserver imageObserver) {
      m_Glint.drawScaledImage(getImageId(image), x * 20, y * 20, width * 20, height * 20);
      return true;
  }

  public boolean drawImage(Image image, int x, int y, ImageObserver imageObserver) {
      m_Glint.drawImage(getImageId(image), x * 20, y * 20);
      return true;
  }

  public boolean drawImage(Image image, int dx1, int dy1, int dx2, int dy2,
                            int sx1, int sy1, int sx2, int sy2,
                            Color color, ImageObserver imageObserver) {
      // The background color is not passed on; otherwise this matches the nine-coordinate form
      // above.
      m_Glint.drawScaledSubImage(getImageId(image), dx1 * 20, dy1 * 20, (dx2 - dx1) * 20, (dy2 - dy1) * 20,
                                 sx1, sy1, sx2 - sx1, sy2 - sy1);
      return true;
  }

  public boolean drawImage(Image image, int x, int y, int width, int height, Color color, ImageObserver imageObserver) {
      m_Glint.drawScaledImage(getImageId(image), x * 20, y * 20, width * 20, height * 20);
      return true;
  }

  public boolean drawImage(Image image, int x, int y, Color color, ImageObserver imageObserver) {
      m_Glint.drawImage(getImageId(image), x * 20, y * 20);
      return true;
  }

  /**
   * There are two cache levels: m_PenId holds the pen for the current color until setColor clears
   * it, and m_PenMap keeps every pen already defined, so switching back to a color reuses its id.
   * New pens have width 1.
   */
  private IGlint.PenId getPenId() {
      if (m_PenId == null) {
          m_PenId = m_PenMap.get(m_Color);
          if (m_PenId == null) {
              com.alvator.glint.Color glintColor = com.alvator.glint.Color.newInstance(m_Color);
              m_PenId = m_Glint.definePen(Pen.newInstance(glintColor, 1));
              m_PenMap.put(m_Color, m_PenId);
          }
      }
      return m_PenId;
  }
  
  /**
   * Fill ids use the same two-level caching as pens, keyed by the AWT color.
   */
  private IGlint.ColorId getFillId() {
      if (m_ColorId == null) {
          m_ColorId = m_ColorMap.get(m_Color);
          if (m_ColorId == null) {
              m_ColorId = m_Glint.defineColor(com.alvator.glint.Color.newInstance(m_Color));
              m_ColorMap.put(m_Color, m_ColorId);
          }
      }
      return m_ColorId;
  }

    /**
     * Font ids use the same two-level caching, keyed by the AWT font and cleared by setFont.
     */
    private IGlint.FontId getFontId() {
        if (m_FontId == null) {
            m_FontId = m_FontMap.get(m_Font);
            if (m_FontId == null) {
                m_FontId = m_Glint.defineFont(new com.alvator.glint.Font.AWTFont(m_Font));
                m_FontMap.put(m_Font, m_FontId);
            }
        }
        return m_FontId;
    }

    /**
     * There is no current-image id, only the map; a new image is named from the map size, so the
     * first is "Img0" and the second "Img1".
     */
    private IGlint.ImageId getImageId(Image image) {
        IGlint.ImageId imghandle = m_ImageMap.get(image);
        if (imghandle == null) {
            String name = "Img" + m_ImageMap.size();
            imghandle = m_Glint.defineImage(com.alvator.glint.Image.getInstance(image, name));
            m_ImageMap.put(image, imghandle);
        }
        return imghandle;
    }

    private final IGlint m_Glint;
    private final Rectangle m_Bounds;
    private Color m_Color = Color.black;
    private Font m_Font = new Font(null);
    private Rectangle m_Clip;
    private final Map<Color,IGlint.PenId> m_PenMap = new HashMap<Color,IGlint.PenId>();
    private final Map<Color,IGlint.ColorId> m_ColorMap = new HashMap<Color,IGlint.ColorId>();
    private final Map<Font,IGlint.FontId> m_FontMap = new HashMap<Font,IGlint.FontId>();
    private final Map<Image, IGlint.ImageId> m_ImageMap = new HashMap<Image, IGlint.ImageId>();
    /**
     * The number of clips this object has pushed on the IGlint and not yet popped.
     */
    private int m_ClipDepth;
    /**
     * The accumulated translation in unscaled units; m_BaseX and m_BaseY keep its value at
     * creation for dispose.
     */
    private int m_TransX;
    private int m_TransY;
    private int m_BaseX;
    private int m_BaseY;
    private IGlint.PenId m_PenId;
    private IGlint.ColorId m_ColorId;
    private IGlint.FontId m_FontId;
    
    /**
     * Id 0 is what the drawing calls pass where no outline or no fill is wanted.
     */
    private static final IGlint.PenId NULL_PEN = new IGlint.PenId((short)0);
    private static final IGlint.ColorId NULL_FILL = new IGlint.ColorId((short)0);
}
