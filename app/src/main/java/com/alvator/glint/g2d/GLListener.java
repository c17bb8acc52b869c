/*
 * Turns mouse clicks into hyperlink activations. A press records its point, and a release near
 * that point looks the release point up in the URLMap. On a hit, an ACTIVATED HyperlinkEvent goes
 * to every registered listener in the order they were added. The other mouse callbacks do nothing.
 */
package com.alvator.glint.g2d;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

public class GLListener implements MouseListener, MouseMotionListener {

  public void setURLMap(URLMap map) {
    m_URLMap = map;
  }

  public void addHyperlinkListener(HyperlinkListener listener) {
    m_Listeners.add(listener);
  }

  public void removeHyperlinkListener(HyperlinkListener listener) {
    m_Listeners.remove(listener);
  }

  public void mousePressed(MouseEvent evt) {
    m_DownPt = evt.getPoint();
  }

  public void mouseReleased(MouseEvent evt) {
    // A release with no recorded press is ignored, and the press is cleared afterwards, so one
    // press yields at most one click.
    if (m_DownPt != null) {
      Point upPt = evt.getPoint();
      if (withinRange(m_DownPt, upPt)) {
        // An entry whose URL can't be parsed into a URL is dropped without notifying anyone.
        try {
          processClick(upPt);
        } catch (MalformedURLException ex) {
        }
      }
      m_DownPt = null;
    }
  }

  public void mouseEntered(MouseEvent evt) {
    
  }

  public void mouseExited(MouseEvent evt) {
    
  }

  @Override
  public void mouseClicked(final MouseEvent evt) {

  }

  public void mouseMoved(MouseEvent e) {
  }

  public void mouseDragged(MouseEvent e) {
  }

  protected boolean withinRange(Point p1, Point p2) {
    // Both axes must differ by less than 5 pixels: press (10, 10) and release (14, 13) is a click,
    // but release (15, 10) is not.
    return Math.abs(p1.x - p2.x) < 5 &&  Math.abs(p1.y - p2.y) < 5;
  }

  protected void processClick(Point p) throws MalformedURLException {

    if (m_URLMap != null) {
      // URLMap checks the most recently added entry first, so where entries overlap that one wins.
      URLMap.URLStruct urlStruct = m_URLMap.getURLStruct(p);

      if (urlStruct != null) {
        notifyClick(new HyperlinkEvent(this, HyperlinkEvent.EventType.ACTIVATED, new URL(urlStruct.getURL()), urlStruct.getDescription()));
      }
    }

  }

  private void notifyClick(HyperlinkEvent evt) {
    for (HyperlinkListener listener : m_Listeners) {
      listener.hyperlinkUpdate(evt);
    }
  }

  private final List<HyperlinkListener> m_Listeners = new ArrayList<HyperlinkListener>();
  private URLMap m_URLMap;
  private Point m_DownPt;
}
