/*
 * Maps screen points to hyperlinks. Each URLStruct holds a URL, a description and the shapes drawn
 * for it, and the map returns the first entry whose shapes contain a point. New entries go to the
 * front, so the most recently added one is found first.
 */
package com.alvator.glint.g2d;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.util.ArrayList;
import java.util.List;

public class URLMap {
  
  public void addURLStruct(URLStruct urlStruct) {
    m_URLStructs.add(0, urlStruct);
  }

  public URLStruct getURLStruct(java.awt.Point point) {
    for (URLStruct urlStruct : m_URLStructs) {
      if (urlStruct.isHit(point)) {
        return urlStruct;
      }
    }
    return null;
  }
  
  public void clear() {
    m_URLStructs.clear();
  }

  public static class URLStruct {

    public URLStruct(String url, String description) {
      m_URL = url;
      m_Description = description;
    }

    public String toString() {
      StringBuffer sb = new StringBuffer();
      // Each shape's own string is appended after the URL.
      sb.append("URLStruct[" + m_URL + "]");
      for (int ii = 0; ii < m_Shapes.size(); ii++) {
        sb.append(m_Shapes.get(ii));
      }
      return sb.toString();
    }

    public String getURL() {
      return m_URL;
    }

    public String getDescription() {
      return m_Description;
    }

    public void addShape(Shape shape) {
      // The bounding rectangle grows as the union of all the shapes' bounds and serves as a quick
      // rejection before each shape is tested.
      if (m_BoundingRect == null) {
        m_BoundingRect = shape.getBounds();
      } else {
        m_BoundingRect = m_BoundingRect.union(shape.getBounds());
      }

      m_Shapes.add(shape);
    }

    public boolean isHit(Point point) {
      // An entry with no shapes is never hit.
      if (m_BoundingRect != null && m_BoundingRect.contains(point)) {
        for (Shape shape : m_Shapes) {
          if (shape.contains(point)) {
            return true;
          }
        }
      }
      return false;
    }

    private final List<Shape> m_Shapes = new ArrayList<Shape>();
    private final String m_URL;
    private final String m_Description;
    private Rectangle m_BoundingRect;
  }
  
  protected final List<URLStruct> m_URLStructs = new ArrayList<URLMap.URLStruct>();
}
