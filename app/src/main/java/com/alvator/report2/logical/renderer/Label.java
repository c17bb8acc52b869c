/*
 * Builds a small logical widget: a Rectangle holding an optional Text and an optional icon Image.
 * Callers set the text and/or the image, style the rectangle, and then call layout, which adds the
 * children, sizes the rectangle to their combined width plus insets and positions the children
 * inside it. After that, setLeft, setTop and setWidth move or stretch the children together with
 * the rectangle. layout adds the children on each call, so calling it twice adds them twice.
 */
package com.alvator.report2.logical.renderer;

import com.alvator.graphics.font.IFontMeasurer;
import com.alvator.report2.logical.model.Image;
import com.alvator.report2.logical.model.LogicalElement;
import com.alvator.report2.logical.model.Rectangle;
import com.alvator.report2.logical.model.Text;
import com.alvator.report2.raw.model.RawModelElement;
import com.alvator.ui.StandardColor;

import java.awt.Color;

public class Label {

  /**
   * Rounds up to the next multiple of 20: 41.3 gives ceil(2.065) = 3, so 60, while 40 stays 40.
   */
  public static int pixelRound(double size) {
    return 20 * (int) Math.ceil(size / 20);
  }

  public Rectangle getRectangle() {
    return m_Rectangle;
  }

  /**
   * Attaches the raw element to the rectangle and to whichever children exist, and returns the
   * rectangle as the element to place.
   */
  public LogicalElement getLogicalElement(RawModelElement aRaw) {
    m_Rectangle.setRaw(aRaw);
    if (m_Text != null)
      m_Text.setRaw(aRaw);
    if (m_Image != null)
      m_Image.setRaw(aRaw);
    return m_Rectangle;
  }
  
  /**
   * Children are set to the new top plus the rectangle's top margin rather than shifted by a
   * difference, so any earlier vertical offset they had is replaced.
   */
  public void setTop(int aValue) {
    m_Rectangle.setTop(aValue);
    int topMargin = m_Rectangle.getTopMargin();
    if (m_Text != null)
      m_Text.setTop(aValue + topMargin);
    if (m_Image != null)
      m_Image.setTop(aValue + topMargin);
  }
  
  public int getHeight() {
    return m_Rectangle.getHeight();
  }
  
  public int getWidth() {
    return m_Rectangle.getWidth();
  }
  
  /**
   * Children keep their horizontal offset from the rectangle because the change in left is added
   * to each one; moving from 100 to 160 shifts the text by 60.
   */
  public void setLeft(int aValue) {
    int diff = aValue - m_Rectangle.getLeft();
    m_Rectangle.setLeft(aValue);
    if (m_Text != null)
      m_Text.setLeft(m_Text.getLeft() + diff);
    if (m_Image != null)
      m_Image.setLeft(m_Image.getLeft() + diff);
  }
  
  public int getLeft() {
    return m_Rectangle.getLeft();
  }
  
  /////// Rectangle properties ///////
  
  public void setBackgroundColor(String aColor) {
    m_Rectangle.setBackgroundColor(aColor);
  }
  public void setBackgroundColor(Color aColor) {
    m_Rectangle.setBackgroundColor(StandardColor.getColorName(aColor));
  }

  /////// Text properties ///////
  
  public void setFontColor(String aArgb) {
    if (m_Text != null)
      m_Text.setFontColor(aArgb);
  }
  public void setFontColor(Color aColor) {
    if (m_Text != null)
      m_Text.setFontColor(StandardColor.getColorName(aColor));
  }
  public void setFontName(String aName) {
    if (m_Text != null)
      m_Text.setFontName(aName);
  }
  public void setFontBold(boolean aBold) {
    if (m_Text != null)
      m_Text.setFontBold(aBold);
  }
  public void setFontItalic(boolean aItalic) {
    if (m_Text != null)
      m_Text.setFontItalic(aItalic);
  }
  public void setFontSize(int aSizePt) {
    if (m_Text != null)
      m_Text.setFontSize(aSizePt);
  }
  public void setFontUnderline(boolean aUnderline) {
    if (m_Text != null)
      m_Text.setFontUnderline(aUnderline);
  }
  public void setFontStrikethrough(boolean aStrikethrough) {
    if (m_Text != null)
      m_Text.setFontStrikethrough(aStrikethrough);
  }

  /////// Adding items ///////
    
  public void setText(IFontMeasurer aMeasurer, String aText, String aAlignment) {
    // The text starts with a fixed SansSerif 12 black font, which later setFont calls override.
    // The measured width is rounded up with pixelRound, while height and ascent are truncated to
    // int.
    m_Text = new Text();
    m_Text.setText(aText);
    m_Text.setWidth(pixelRound(aMeasurer.getWidth(aText)));
    m_Text.setHeight((int) aMeasurer.getHeight());
    m_Text.setAscent((int) aMeasurer.getAscent());
    m_Text.setFontName("SansSerif");
    m_Text.setFontSize(12);
    m_Text.setFontColor("Black");

    m_Text.setTextAlign(aAlignment);
  }

  /**
   * The icon is always sized 320 by 320 in Zoom mode, whatever the picture is.
   */
  public void setImage(String aPicture, String aAlignment) {
    m_Image = new Image();
    m_Image.setPicture(aPicture);
    m_Image.setSizeMode("Zoom");
    m_Image.setWidth(320);
    m_Image.setHeight(320);
    m_IconAlignment = aAlignment;
  }

  /////// Layout, sizing and positioning ///////

  public void layout() {
    int width = 0, height = 0;
    if (m_Text != null) {
      m_Rectangle.addLogicalElement(m_Text);
      width += m_Text.getWidth();
      height = Math.max(height, m_Text.getHeight());
    }
    if (m_Image != null) {
      m_Rectangle.addLogicalElement(m_Image);
      width += m_Image.getWidth();
      height = Math.max(height, m_Image.getHeight());
    }

    // A border style of None cancels the border width, so only padding forms the insets.
    int borderWidth = m_Rectangle.getBorderWidth();
    if ("None".equals(m_Rectangle.getBorderStyle()))
      borderWidth = 0;
        
    int insetLeft = m_Rectangle.getPaddingLeft();
    int insetRight = m_Rectangle.getPaddingRight();
    int insetTop = m_Rectangle.getPaddingTop();
    int insetBottom = m_Rectangle.getPaddingBottom();
    // The border widens the inset only on the sides where it is enabled; padding 40 with a 20
    // border on the left only gives insetLeft 60 and insetRight 40.
    if (borderWidth > 0) {
      if (m_Rectangle.isBorderLeft())
        insetLeft += borderWidth;
      if (m_Rectangle.isBorderRight())
        insetRight += borderWidth;
      if (m_Rectangle.isBorderTop())
        insetTop += borderWidth;
      if (m_Rectangle.isBorderBottom())
        insetBottom += borderWidth;
    }
    
    width += insetLeft + insetRight;
    height += insetTop + insetBottom;
    m_Rectangle.setWidth(width);
    m_Rectangle.setHeight(height);
    
    if (m_Image != null) {
      m_Image.setTop(insetTop);
      if (m_Text != null) {
        m_Text.setTop(insetTop);
        // With both text and icon, Left puts the icon first; any other alignment, including null,
        // puts the text first with the icon right after it.
        if ("Left".equals(m_IconAlignment)) {
          m_Image.setLeft(insetLeft);
          m_Text.setLeft(insetLeft + m_Image.getWidth());
        } else {
          m_Text.setLeft(insetLeft);
          m_Image.setLeft(insetLeft + m_Text.getWidth());
        }
      } else {
        // With only an icon, Left and any other alignment place it at the left inset.
        if ("Right".equals(m_IconAlignment)) {
          m_Image.setLeft(width - insetRight - m_Image.getWidth());
        } else {
          m_Image.setLeft(insetLeft);
        }
      }
    } else {
      if (m_Text != null) {
        m_Text.setTop(insetTop);
        m_Text.setLeft(insetLeft);
      }
    }
  }
  
  public void setWidth(int aWidth) {
    int diff = aWidth - m_Rectangle.getWidth();
    m_Rectangle.setWidth(aWidth);
    if (m_Text != null)
      m_Text.setWidth(m_Text.getWidth() + diff);
    // Any extra width goes to the text, and a right-aligned icon moves by the same amount so it
    // stays against the right edge.
    if ("Right".equals(m_IconAlignment)) {
      m_Image.setLeft(m_Image.getLeft() + diff);
    }
  }
  
  public void setHeight(int aHeight) {
    m_Rectangle.setHeight(aHeight);
  }

  /////// P R I V A T E ///////
  
  private Rectangle m_Rectangle = new Rectangle();
  private Text m_Text;
  private Image m_Image;
  private String m_IconAlignment;
}
