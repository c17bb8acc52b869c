/*
 * Wraps a field's string into positioned lines of text with java.awt fonts, then rotates them to
 * the field's orientation. doLayout is the entry point: it normalizes the orientation, runs
 * buildLayout (for quarter turns with the rect's width and height swapped and growth switched
 * off), and then runs the matching rotate method. buildLayout lays out each paragraph with a
 * TextBuilder and passes each line to addLine, which collects the line and widens m_BoundingBox.
 * The rotate methods read that box and move every line through transformLines. getLines returns
 * the result; call doLayout once, since buildLayout appends to m_String and lines accumulate.
 */
package com.alvator.report2.logical.renderer;

import com.alvator.arch.MimeType;
import com.alvator.arch.MimeTypes;
import com.alvator.graphics.TextAlignment;
import com.alvator.graphics.VerticalAlignment;
import com.alvator.graphics.text.TextBuilder;
import com.alvator.graphics.text.TextLine;
import com.alvator.report2.logical.ITextWrapper;
import com.alvator.report2.logical.LogicalRenderContext;
import com.alvator.report2.raw.model.Field;
import com.alvator.report2.raw.property.LineHeight;

import java.awt.Font;
import java.awt.Rectangle;
import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;
import java.awt.font.TextAttribute;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TextWrapper2 {
  /**
   * The context's auto-wrap flag is read once here, and the grow and shrink flags are copied from
   * the field so doLayout can override m_CanGrow for a single layout.
   */
  public TextWrapper2(LogicalRenderContext context, Field field,
                     Rectangle rect, String str)
  {
    m_Context = context;
    m_ContextAutoWrap = context.isAutoWrap();
    m_Field = field;
    m_Rect = rect;
    m_String = str;
    m_CanGrow = m_Field.isGrowable();
    m_CanShrink = m_Field.isShrinkable();
  }

  public void doLayout() {
    // After normalizing, 0–89 keeps the text upright, 90–179 turns it a quarter, 180–269 a half,
    // and the rest three quarters; for example -90 becomes 270 and takes the last branch.
    int orientation = normalizeOrientation(m_Field.getOrientation());
    if (orientation < 90) {
      buildLayout();
      rotate0();
    } else if (orientation < 180) {
      // Lines are laid out with width and height swapped, so the wrap width is the rect's height.
      // The second invert restores the rect before the rotation reads its real size.
      invert(m_Rect);
      boolean tmpCanGrow = m_CanGrow;
      m_CanGrow = false;
      buildLayout();
      m_CanGrow = tmpCanGrow;
      invert(m_Rect);
      rotate90();
    } else if (orientation < 270) {
      buildLayout();
      rotate180();
    } else {
      invert(m_Rect);
      boolean tmpCanGrow = m_CanGrow;
      m_CanGrow = false;
      buildLayout();
      m_CanGrow = tmpCanGrow;
      invert(m_Rect);
      rotate270();
    }
  }

  /**
   * Wrapping happens only when both the render context and the field allow it.
   */
  protected boolean isAutoWrap() {
    return m_ContextAutoWrap && m_Field.isAutoWrap();
  }

  protected void buildLayout() {
    float wrapWidth;
    if (isAutoWrap()) {
      // Field sizes are 20 times the font's units, so a width of 2880 wraps at 144.
      wrapWidth = (float) m_Rect.width / 20;
    } else {
      // Without wrapping, the width limit is effectively unbounded, and the indent check below can
      // never zero the indent.
      wrapWidth = Float.MAX_VALUE;
    }
    final float wrapHeight = (float) m_Rect.height / 20;

    // Create the font for this field
    Map map = new HashMap();
    map.put(TextAttribute.FAMILY, m_Field.getFontName());
    // The font size uses the same scale, so 240 gives a 12-point font.
    map.put(TextAttribute.SIZE, new Float((float) m_Field.getFontSize() / 20));
    if (m_Field.isFontBold()) {
      map.put(TextAttribute.WEIGHT, TextAttribute.WEIGHT_BOLD);
    } else {
      map.put(TextAttribute.WEIGHT, TextAttribute.WEIGHT_REGULAR);
    }
    if (m_Field.isFontItalic()) {
      map.put(TextAttribute.POSTURE, TextAttribute.POSTURE_OBLIQUE);
    } else {
      map.put(TextAttribute.POSTURE, TextAttribute.POSTURE_REGULAR);
    }
    final Font font = new Font(map);

    final MimeType mimeType = m_Context.getMimeType();
    // HTML and XHTML output types get integer metrics; all others use fractional metrics.
    final boolean isUseFractionalMetrics = isUseFractionalMetrics(mimeType);
    FontRenderContext frc =
        new FontRenderContext(null, true, isUseFractionalMetrics);

    // The trailing newline ends the last paragraph, so an empty string still produces a line; the
    // empty piece split leaves after it is not laid out.
    m_String += "\n";

    // Split the text into paragraphs at newlines
    String[] textToParse = m_String.split("\n", -1);

    // A positive value indents only the first line, and a negative one indents every later line.
    // If its scaled size reaches the wrap width, the rectangle offsets drop it, for example 2400
    // against a width of 2000 (120 ≥ 100), while the builder still gets firstLineIndent.
    int hangingIndent = m_Field.getFirstLineIndent();
    final float firstLineIndent = hangingIndent / 20.0f;
    if (Math.abs(firstLineIndent) >= wrapWidth) {
      hangingIndent = 0;
    }
    // y is the top of the next line in field units, starting at the rect's top and moving down
    // across all paragraphs.
    float y = m_Rect.y;

    final TextAlignment textAlignment = TextAlignment.get(m_Field.getTextAlign());
    final LineHeight lineHeight = m_Field.getLineHeightValue();
    // For example, "a\nb" becomes "a\nb\n", which splits into "a", "b" and "", so two paragraphs
    // are laid out.
    for (int i = 0; i < textToParse.length - 1; i++) {
      // The metrics come from the paragraph before a blank is replaced, and they size every line
      // of that paragraph.
      LineMetrics lm = font.getLineMetrics(textToParse[i], frc);
      TextBuilder builder = new TextBuilder();
      builder.setAlignment(textAlignment);
      builder.setCanGrow(m_CanGrow);
      builder.setDimension(wrapWidth, wrapHeight);
      builder.setFirstLineIndent(firstLineIndent);
      // A space gives an empty paragraph a line of normal height instead of no line at all.
      if (textToParse[i].length() == 0) {
        textToParse[i] = " ";
      }
      builder.setText(textToParse[i], font);
      builder.buildLayouts(frc, 0);
      final int lineCount = builder.getLineCount();
      for (int j = 0; j < lineCount; ++j) {
        TextLine line = builder.getTextLine(j);
        ITextWrapper.Text text = new ITextWrapper.Text();
        // beginIndex and endIndex are offsets into the paragraph string, not the whole text.
        text.line = textToParse[i].substring(line.beginIndex, line.endIndex);
        text.layout = line.layout;
        text.rc = new Rectangle();
        int x = m_Rect.x;
        int width = m_Rect.width;
        // For example, with -200 the first line starts at the rect's x, and each later line moves
        // 200 to the right and is 200 narrower.
        if (j == 0 && hangingIndent > 0) {
          x += hangingIndent;
          width -= hangingIndent;
        } else if (j > 0 && hangingIndent < 0) {
          x -= hangingIndent;
          width += hangingIndent;
        }
        text.rc.x = x;
        text.rc.y = (int) y;
        text.rc.width = width;
        // The box height is ascent plus descent, without leading, scaled back to field units.
        text.rc.height = (int) ((lm.getAscent() + lm.getDescent()) * 20);
        text.lastLineOfParagraph = j == lineCount - 1;
        addLine(text);
        // The step to the next line is the full font height, leading included, passed through the
        // field's line-height rule.
        y += lineHeight.getValue(lm.getHeight() * 20);
      }
    }
  }

  /**
   * The iterator is over the internal list, so it is complete only after doLayout.
   */
  public Iterator<ITextWrapper.Text> getLines() {
    return m_TextLines.iterator();
  }

  /**
   * Lines are shifted for vertical alignment; integer division centres, for example a rect height
   * of 1000 and a box of 400 give 300. Text taller than the rect stays at the top when the field
   * can grow, and text shorter than the rect stays at the top when it can shrink.
   */
  protected void rotate0() {
    if (m_BoundingBox != null) {
      final VerticalAlignment alignment =
          VerticalAlignment.get(m_Field.getVerticalAlign());
      float offset = 0;
      if (alignment == VerticalAlignment.CENTER) {
        offset = (m_Rect.height - m_BoundingBox.height) / 2;
      } else if (alignment == VerticalAlignment.BOTTOM) {
        offset = m_Rect.height - m_BoundingBox.height;
      }
      if (offset < 0 && m_CanGrow) {
        offset = 0;
      } else if (offset > 0 && m_CanShrink) {
        offset = 0;
      }
      if (offset != 0) {
        AffineTransform transform = new AffineTransform();
        transform.translate(0, offset);
        transformLines(transform);
      }
    }
  }

  /**
   * The rotation maps a rect-relative point (x, y) to (translateVector - y, x). With top alignment
   * the first line lands at the right edge. Centering a box of height 400 in a rect of width 1000
   * gives 700.
   */
  protected void rotate90() {
    if (m_BoundingBox != null) {
      VerticalAlignment alignment =
          VerticalAlignment.get(m_Field.getVerticalAlign());
      // Start from top of the rect
      float translateVector = m_Rect.width;
      if (alignment == VerticalAlignment.CENTER) {
        // Start from center of the rect
        translateVector = m_Rect.width -
            (m_Rect.width - m_BoundingBox.height) / 2;
      } else if (alignment == VerticalAlignment.BOTTOM) {
        // Start from bottom of the rect
        translateVector = m_BoundingBox.height;
      }
      AffineTransform transform = new AffineTransform();
      transform.translate(translateVector, 0);
      transform.rotate(Math.PI / 2);
      transformLines(transform);
    }
  }

  /**
   * Each point maps to (width - x, translateVectorY - y). Shrinkable fields flip within the box
   * height, so the text ends at the top of the shrunk rect.
   */
  protected void rotate180() {
    if (m_BoundingBox != null) {
      float translateVectorY = m_CanShrink ? m_BoundingBox.height : m_Rect.height;
      AffineTransform transform = new AffineTransform();
      transform.translate(m_Rect.width, translateVectorY);
      transform.rotate(Math.PI);
      transformLines(transform);
    }
  }

  /**
   * Each point maps to (translateVectorX + y, translateVectorY - x), so the first line lands at
   * the left and the text reads bottom to top.
   */
  protected void rotate270() {
    if (m_BoundingBox != null) {
      final VerticalAlignment alignment =
          VerticalAlignment.get(m_Field.getVerticalAlign());
      // Start from left bottom corner of the rect
      float translateVectorX = 0;
      float translateVectorY =
          m_CanShrink ? m_BoundingBox.width : m_Rect.height;
      if (alignment == VerticalAlignment.CENTER) {
        // Start from center of the rect
        translateVectorX = (m_Rect.width - m_BoundingBox.height) / 2;
      } else if (alignment == VerticalAlignment.BOTTOM) {
        // Start from bottom of the rect (right-top corner)
        translateVectorX = m_Rect.width - m_BoundingBox.height;
      }
      AffineTransform transform = new AffineTransform();
      transform.translate(translateVectorX, translateVectorY);
      transform.rotate(-Math.PI / 2);
      transformLines(transform);
    }
  }

  /**
   * Lines are moved to rect-relative coordinates so the rotation pivots on the rect's corner.
   * getBounds rounds the turned shape to an integer rectangle, and m_BoundingBox keeps its
   * unrotated value.
   */
  protected void transformLines(AffineTransform transform) {
    for (ITextWrapper.Text text : m_TextLines) {
      text.rc.x -= m_Rect.x;
      text.rc.y -= m_Rect.y;
      text.rc = transform.createTransformedShape(text.rc).getBounds();
      text.rc.x += m_Rect.x;
      text.rc.y += m_Rect.y;
    }
  }

  /**
   * The box is the union of every line rectangle in layout coordinates, before any rotation.
   */
  protected void addLine(ITextWrapper.Text text) {
    if (m_BoundingBox == null) {
      m_BoundingBox = new Rectangle(text.rc);
    } else {
      m_BoundingBox = m_BoundingBox.union(text.rc);
    }
    m_TextLines.add(text);
  }

  /**
   * Repeated steps of 360 handle any range; for example -450 becomes 270 and 720 becomes 0.
   */
  protected int normalizeOrientation(int orientation) {
    while (orientation < 0) {
      orientation += 360;
    }
    while (orientation >= 360) {
      orientation -= 360;
    }
    return orientation;
  }

  /**
   * The caller's rectangle is changed in place, so two calls restore it.
   */
  protected void invert(Rectangle rc) {
    final int temp = rc.width;
    rc.width = rc.height;
    rc.height = temp;
  }

  protected static boolean isUseFractionalMetrics(MimeType mimeType) {
    return !NON_FRACTIONAL_TYPES.contains(mimeType);
  }

  private Rectangle m_Rect;
  private String    m_String;
  private boolean   m_CanGrow;
  private boolean   m_CanShrink;

  // List of ITextWrapper.Text
  private List<ITextWrapper.Text> m_TextLines = new ArrayList<ITextWrapper.Text>();

  private LogicalRenderContext m_Context;
  private Field m_Field;
  /**
   * The box stays null until the first line is added, and each rotate method then does nothing.
   */
  private Rectangle m_BoundingBox;
  private final boolean m_ContextAutoWrap;

  private static final Set<MimeType> NON_FRACTIONAL_TYPES =
      new HashSet<MimeType>();
  static {
    NON_FRACTIONAL_TYPES.add(MimeTypes.HTML());
    NON_FRACTIONAL_TYPES.add(MimeTypes.HTML_ZIP());
    NON_FRACTIONAL_TYPES.add(MimeTypes.XHTML());
    NON_FRACTIONAL_TYPES.add(MimeTypes.XHTML_ZIP());
  }
}
