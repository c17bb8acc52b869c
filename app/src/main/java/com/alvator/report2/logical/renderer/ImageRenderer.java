/*
 * Turns a raw image element into a logical image, wraps it in a rectangle with curved, padded
 * clipping and adds it to the render context. The picture comes from a URL control source, with
 * the resource: prefix added when the value is not a URL, or else from LogicalImageLoader, which
 * supplies either a ready image or a name. When the element carries a script, loadImage provides
 * an image or a blank canvas, the script paints onto it through a proxied graphics object, and the
 * picture name gets a counter suffix. Any failure is logged, and the element is left out.
 */
package com.alvator.report2.logical.renderer;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.arch.util.URLUtil;
import com.alvator.data2.ArgumentMap;
import com.alvator.graphics.Graphics2DWrapper;
import com.alvator.graphics.IGraphics2D;
import com.alvator.js.BasicScope;
import com.alvator.js.PrivilegedJavaProxy;
import com.alvator.js.ScriptException;
import com.alvator.js.ScriptManager;
import com.alvator.report2.logical.LogicalRenderContext;
import com.alvator.report2.logical.ReportSubstitution;
import com.alvator.report2.logical.model.Rectangle;
import com.alvator.report2.raw.model.ControlSource;
import com.alvator.report2.raw.model.Image;
import com.alvator.report2.raw.model.RawModelElement;
import com.alvator.report2.raw.model.Script;
import com.alvator.report2.util.ImageLoader;
import com.alvator.report2.util.LogicalImageLoader;
import com.alvator.ui.StandardColor;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class ImageRenderer extends BasicLogicalRenderer {
  
  public void render(LogicalRenderContext aContext, RawModelElement aRaw) {
    Image rawImage = (Image) aRaw;
    
    if (rawImage.isVisible()) {
      try {
        ReportSubstitution subst = new ReportSubstitution();
        
        Rectangle rect = buildRect(rawImage);
        rect.setCurvedClip(true);
        rect.setPaddedClip(true);

        com.alvator.report2.logical.model.Image logImage = 
          new com.alvator.report2.logical.model.Image();
        logImage.setRaw(rawImage);
        
        insetBorder(rawImage, logImage);        
        logImage.setSizeMode(rawImage.getSizeMode());
        logImage.setHorizontalAlign(rawImage.getHorizontalAlign());
        logImage.setVerticalAlign(rawImage.getVerticalAlign());
        
        String url = ArgumentMap.substitute(rawImage.getURL(), subst);
        String urlDescription = ArgumentMap.substitute(rawImage.getURLDescription(), subst);
        String urlTarget = ArgumentMap.substitute(rawImage.getURLTarget(), subst);
        logImage.setURL(url);
        logImage.setURLDescription(urlDescription);
        logImage.setURLTarget(urlTarget);
        
        ControlSource cs = rawImage.getControlSource();
        if ("URL".equals(cs.getType())) {
          url = ArgumentMap.substitute(cs.getURL(), subst);
          if (!URLUtil.isURL(url)) {
            // Image file name is repository path to the image (for image resource).
            // Add resource protocol to an url (resource protocol is default now).
            url = "resource:" + url;
          }
          logImage.setPicture(url);
        } else {
          ImageLoader.Descriptor image = LogicalImageLoader.resolve(aContext, cs);
          // A null descriptor returns before the rectangle is added to the context, so this image
          // contributes nothing to the page.
          if (image == null)
            return;
          
          if (image.image != null) {
            logImage.setImage(image.image);
          } else {
            String picture = ArgumentMap.substitute(image.name, subst);
            logImage.setPicture(picture);
          }
        }
        
        Script script = rawImage.getScript();
        if (!Script.isEmpty(script)) {
          drawScriptedImage(rawImage, logImage, script, subst);
        }

        rect.addLogicalElement(logImage);
        aContext.addElement(rect);
      } catch (Throwable t) {
        m_Log.error("Can't render image " + 
            rawImage.getControlSource().getDisplayNameValue() + 
            ": " + t.getMessage());
        m_Log.warn("Stack Trace", t);
      }
    }
  }
  
  /////// P R O T E C T E D ///////
  
  protected ElxLoggerJ getLog() { 
    return m_Log; 
  }
  
  /////// P R I V A T E ///////
  
  private void drawScriptedImage(Image rawImage, 
                                 com.alvator.report2.logical.model.Image logImage, 
                                 Script rawScript, 
                                 ReportSubstitution subst)
    throws IOException {
    Graphics2D g2d = null;
    java.awt.Image javaImage = logImage.getImage();
    // When only a picture name was set, loadImage fills the logical image from the URL control
    // source or with a filled blank canvas, which gives the script something to draw on.
    if (javaImage == null) {
      // Load image from file specified in design
      loadImage(rawImage, logImage);
      javaImage = logImage.getImage();
    }

    // When the raw element reports a load error, the script is skipped and the picture stays as it
    // was resolved.
    if (rawImage.isLoadError()) {
      // Image was unable to load
      m_Log.warn("Load image error" + rawImage.getName());
      return;
    }

    try {
      g2d = (Graphics2D) javaImage.getGraphics();
 
      int height = javaImage.getHeight(null);
      int width = javaImage.getWidth(null);
        
      // The script sees two variables: g, a proxied wrapper around the image's Graphics2D, and rc,
      // a rectangle covering the whole image in pixels, for example 0,0,100,50 for a 100 by 50
      // image.
      Map map = new HashMap();        
      IGraphics2D g2ds = PrivilegedJavaProxy.getProxy(
          IGraphics2D.class, new Graphics2DWrapper(g2d));
      java.awt.Rectangle rc = new java.awt.Rectangle(0, 0, width, height);
      map.put("g", g2ds);
      map.put("rc", rc);
      
      execute(new BasicScope(map), "ImagePaint", 
          ArgumentMap.substitute(rawScript.getText(), subst));
      
      // Make the picture name unique so the repainted image is not taken from a cache
      logImage.setPicture(logImage.getPicture() + i.getAndIncrement());
    } finally {
      // The graphics context is released even when the script throws.
      if (g2d != null)
        g2d.dispose();
    }
  }

  /**
   * Runs the script text with the given scope as its only scope; a ScriptException is logged to
   * the JavaScript log, and null is returned instead of the exception propagating.
   */
  public Object execute(BasicScope aScope, String aName, String aText) {
    try {
      List list = new ArrayList();
      list.add(aScope);
      return new ScriptManager(aName).evaluate(list, aText, aName);                            
    } catch (ScriptException ex) {
      m_JSLog.warn(aName + ": " + ex);
      return null;
    }
  }
  
  /////// S T A T I C ///////
  
  public static final AtomicLong i = new AtomicLong();
  
  /**
   * Replaces the logical image. A URL control source is loaded through the raw element's resource
   * provider; when the source is another type or the load yields null, an ARGB canvas filled with
   * the background colour is built instead, and white is used when the colour is not found. The
   * previous image is flushed unless it is the same object as the new one.
   */
  public static void loadImage(Image aRawImage, 
      com.alvator.report2.logical.model.Image aLogImage) {
    java.awt.Image oldImage = aLogImage.getImage(), newImage = null;
    ControlSource cs = aRawImage.getControlSource();
    if ("URL".equals(cs.getType()))
      newImage = ImageLoader.getImage(aRawImage.getResourceProvider(), cs.getURL()); 
    if (newImage == null) {
      Color c = StandardColor.lookup(aRawImage.getBackgroundColor(), Color.WHITE);
      
      // Raw sizes are divided by 20, after subtracting the padding and a single border width. For
      // example, width 2400 with padding 100 and 100 and border 0 gives (2400-200)/20 = 110.
      int width = (aRawImage.getWidth() - 
          aRawImage.getPaddingLeft() - aRawImage.getPaddingRight() - 
          aRawImage.getBorderWidth()) / 20;
      int height = (aRawImage.getHeight() - 
          aRawImage.getPaddingTop() - aRawImage.getPaddingBottom() - 
          aRawImage.getBorderWidth()) / 20;
      BufferedImage img = new BufferedImage(width, height,
          BufferedImage.TYPE_INT_ARGB);
      Graphics g = img.getGraphics();
      Color savedC = g.getColor();
      g.setColor(c);
      g.fillRect(0, 0, width, height);
      g.setColor(savedC);
      g.dispose();
      newImage = img;
    }
    // The new image is never flushed, even when it is the old one.
    if (oldImage != null && oldImage != newImage)
      oldImage.flush();
    aLogImage.setImage(newImage);
  }  
  
  /////// P R I V A T E ///////

  private static ElxLoggerJ m_Log = ElxLoggerJ.getLogger(ImageRenderer.class);
  private static final ElxLoggerJ m_JSLog = ElxLoggerJ.getLogger("JavaScript");
}
