/*
 * Renders a callback element's HTML into an image. It delegates to HTMLCallback2 when that is
 * enabled, and otherwise uses a Swing JEditorPane painted on the event dispatch thread. render1
 * sizes an ARGB image from the element size and image resolution, then fills a background. It
 * takes HTML from a URL or from control-source data with ${...} substitution, paints it, and may
 * trim trailing background rows before handing the image to the context. For the designer,
 * renderDesign shows a loading label while CacheLoader builds a CachedRender stored on the
 * element, then draws that image scaled up by 20. MyHTMLEditorKit and BasicHTMLViewFactory force
 * synchronous document and image loading, so painting sees finished content.
 */
package com.alvator.report2.logical.callback;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.arch.StringUtil;
import com.alvator.data2.ArgumentMap;
import com.alvator.report2.RenderContainer;
import com.alvator.report2.data.ControlSourceProcessor;
import com.alvator.report2.logical.RenderStack;
import com.alvator.report2.logical.ReportSubstitution;
import com.alvator.report2.logical.callback.html2.HTMLCallback2;
import com.alvator.report2.raw.model.CallbackElement;
import com.alvator.report2.raw.model.ControlSource;
import com.alvator.ui.StandardColor;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.image.BufferedImage;
import java.io.StringReader;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.ImageView;

public class HTMLCallback implements Callback {
  /**
   * Placeholder delimiters passed to context.substitute when the HTML comes from control-source
   * data rather than a URL.
   */
  public static final String START = "${";
  public static final String END = "}";
  /**
   * Shown by the designer when the control source type is neither "Literal" nor "URL".
   */
  private static final String DESIGNER_SAMPLE = "<html><body>HTML</body></html>";
  /**
   * Classpath prefix for the icon shown on the designer's loading label.
   */
  private static final String BASE = "com/alvator/icons/standardIcons/";

  public void render(CallbackElement elem, CallbackContext context) {
    if (HTMLCallback2.isEnabledJ())
      new HTMLCallback2().render(elem, context);
    else
      render1(elem, context);
  }

  /**
   * Sizes are in element units, 20 per pixel, so a 2000 by 1000 element gives a 100 by 50 logical
   * drawing area.
   */
  public void render1(final CallbackElement elem, final CallbackContext context) {
    Dimension d = context.getSize();
    final int width = d.width / 20;
    final int height = d.height / 20;
    final RenderStack renderStack = RenderStack.current();
    final RenderContainer renderContainer = RenderContainer.current();
    try {
      // The resolution is raised to at least 72 and the image is enlarged by resolution/72. At 144
      // the scale is 2.0, so the 100 by 50 area becomes a 200 by 100 pixel image.
      int imageResolution = elem.getImageResolution();
      if (imageResolution < 72) {
        imageResolution = 72;
      }
      double scale = imageResolution / 72.0;
      BufferedImage bi =
          new BufferedImage((int) ((double) width * scale), (int) ((double) height * scale),
              BufferedImage.TYPE_INT_ARGB);
      final Graphics2D renderGraphics = bi.createGraphics();
      // Scaling lets the HTML views lay out in logical pixels while the image holds the higher
      // resolution; the clip keeps painting inside the logical area.
      renderGraphics.scale(scale, scale);
      renderGraphics.setClip(0, 0, width, height);
      String background = elem.getBackgroundColor();
      // Records the fill color, because the shrink scan below treats a row as empty only when
      // every pixel equals this value.
      int backgroundRGB = Color.white.getRGB();
      if (StringUtil.notEmpty(background)) {
        Color c = StandardColor.lookup(background, (Color) null);
        if (c != null) {
          renderGraphics.setColor(c);
          // The fill goes one pixel past the logical size on each axis; the clip still limits what
          // is painted.
          renderGraphics.fillRect(0, 0, width + 1, height + 1);
          backgroundRGB = c.getRGB();
        }
      } else {
        // Default to a near-transparent background
        Color c = new Color(0, 0, 0, 1);
        renderGraphics.setColor(c);
        renderGraphics.fillRect(0, 0, width + 1, height + 1);
        renderGraphics.setColor(java.awt.Color.BLACK);
        backgroundRGB = c.getRGB();
      }
      ControlSource controlSource = elem.getControlSource();
      String type = controlSource.getType();
      String temp_URL = null, temp_text = null;
      // A URL source has its URL run through ArgumentMap substitution; any other type has its data
      // fetched and converted with String.valueOf before ${...} substitution.
      if ("URL".equals(type)) {
        temp_URL =
            ArgumentMap.substitute(controlSource.getURL(), new ReportSubstitution());
      } else {
        Object data = ControlSourceProcessor.getData(controlSource);
        String text = context.substitute(String.valueOf(data), START, END);
        temp_text = text;
      }
      // Swing text components are driven on the event dispatch thread. invokeAndWait blocks until
      // painting finishes, so dispose and the shrink scan below see the complete image.
      if (SwingUtilities.isEventDispatchThread()) {
        if (temp_URL != null) {
          renderURL(renderGraphics, width, height, temp_URL);
        } else {
          renderText(renderGraphics, width, height, temp_text);
        }
      } else {
        final String final_URL = temp_URL, final_text = temp_text;
        SwingUtilities.invokeAndWait(new Runnable() {
          public void run() {
            boolean installedForHTMLCallback = false;
            // The render stack and container were captured on the calling thread. They are
            // installed on the dispatch thread only if none is present and released only in that
            // case, so any state already installed there is kept.
            if (RenderStack.current() == null) {
              RenderStack.install(renderStack);
              RenderContainer.install(renderContainer);
              installedForHTMLCallback = true;
            }
            try {
              if (final_URL != null) {
                renderURL(renderGraphics, width, height, final_URL);
              } else {
                renderText(renderGraphics, width, height, final_text);
              }
            } finally {
              if (installedForHTMLCallback) {
                RenderStack.release();
                RenderContainer.release();
              }
            }
          }
        });
      }
      renderGraphics.dispose();
      if (elem.isShrinkable()) {
        // Compute shrunk height and image
        m_Log.debug("Checking for shrinkable HTML");
        int h;
        // One-row buffer as wide as the image, reused by isEmpty for each row it checks.
        int rgb[] = new int[bi.getWidth()];
        // Walks up from the bottom while rows match the background; h ends as the count of rows
        // left, and 1 if every row is background.
        for (h = bi.getHeight(); h > 1 && isEmpty(backgroundRGB, bi, rgb, h - 1); h--)
          ;
        // Suppose a 100-row image at scale 2.0 has its last 30 rows empty. Then h is 70, the image
        // is cut to 70 rows, and setHeight receives 70*20/2.0 = 700 units, converting pixels back
        // to element units.
        if (h < bi.getHeight()) {
          // Render smaller image
          m_Log.info("Shrinking HTML Image from " + bi.getHeight() + " to " + h);
          bi = bi.getSubimage(0, 0, bi.getWidth(), h);
          context.setHeight((int) ((h * 20) / scale));
        }
      }
      context.setImage(bi);
    } catch (Exception ex) {
      m_Log.error(ex.toString());
      ex.printStackTrace();
    }
  }

  /**
   * Loads the page into a pane sized to the logical area and paints its root view. With the
   * synchronous kit the content is in place before paint, and a failure leaves only the
   * background.
   */
  private void renderURL(Graphics2D renderGraphics, int width, int height, String temp_URL) {
    try {
      JEditorPane pane = new JEditorPane();
      pane.setEditorKit(new MyHTMLEditorKit());
      pane.setPage(temp_URL);
      pane.setBounds(0, 0, width, height);
      View view = pane.getUI().getRootView(pane);
      view.paint(renderGraphics, new Rectangle(0, 0, width, height));
    } catch (Exception ex) {
      m_Log.error(ex.toString());
      ex.printStackTrace();
    }
  }

  /**
   * Parses the text into a fresh HTMLDocument through the kit before attaching it, then paints the
   * root view the same way as renderURL.
   */
  private void renderText(Graphics2D renderGraphics, int width, int height, String text) {
    try {
      JEditorPane pane = new JEditorPane();
      MyHTMLEditorKit kit = new MyHTMLEditorKit();
      pane.setEditorKit(kit);
      StringReader reader = new StringReader(text);
      HTMLDocument doc = (HTMLDocument) kit.createDefaultDocument();
      kit.read(reader, doc, 0);
      pane.setDocument(doc);
      pane.setBounds(0, 0, width, height);
      View view = pane.getUI().getRootView(pane);
      view.paint(renderGraphics, new Rectangle(0, 0, width, height));
    } catch (Exception ex) {
      m_Log.error(ex.toString());
      ex.printStackTrace();
    }
  }

  /**
   * Reads row y into rgb and reports it empty only when every pixel, alpha included, exactly
   * equals bg.
   */
  private boolean isEmpty(int bg, BufferedImage bi, int[] rgb, int y) {
    bi.getRGB(0, y, rgb.length, 1, rgb, 0, rgb.length);
    for (int i = 0; i < rgb.length; i++) {
      if (rgb[i] != bg)
        return false;
    }
    // OK, All empty
    return true;
  }

  /**
   * The cached render moves through three states. Null means none yet: draw the loading label,
   * mark the element Boolean.FALSE as loading, and start a CacheLoader. FALSE means a load is
   * under way, so nothing is drawn. A CachedRender is drawn, but is reloaded first if its size no
   * longer matches the rectangle.
   */
  public void renderDesign(CallbackElement elem, Graphics2D g, Rectangle rect) {
    if (rect.width <= 0 || rect.height <= 0)
      return;
    Object cachedRenderObject = elem.getCachedRender();
    if (cachedRenderObject == null) {
      drawLoading(g, rect);
      elem.setCachedRender(Boolean.FALSE);
      new CacheLoader(elem, rect, null);
    } else if (cachedRenderObject instanceof CachedRender) {
      BufferedImage b = ((CachedRender) cachedRenderObject).image;
      // The cached image is sized to the rectangle divided by 20, so a 2000 by 1000 rectangle
      // expects a 100 by 50 image.
      if (b.getWidth() != rect.width / 20 || b.getHeight() != rect.height / 20) {
        // Need to schedule a re-render
        drawLoading(g, rect);
        elem.setCachedRender(Boolean.FALSE);
        // The existing pane is reused so a resize repaints loaded content without reloading it.
        // The local variable still holds the old CachedRender, so the old image is drawn over the
        // loading label this time.
        new CacheLoader(elem, rect, ((CachedRender) cachedRenderObject).pane);
      }
    }
    // Draw the previously cached image
    if (cachedRenderObject instanceof CachedRender) {
      // Each image pixel covers 20 design units; the scale of 0.05 and the reverse translate undo
      // the transform, and the saved clip is restored so later drawing is unaffected.
      Shape saved = g.getClip();
      g.clip(rect);
      g.translate(rect.x, rect.y);
      g.scale(20, 20);
      g.drawImage(((CachedRender) cachedRenderObject).image, 0, 0, null);
      g.scale(0.05, 0.05);
      g.translate(-rect.x, -rect.y);
      g.setClip(saved);
    }
  }

  /**
   * Holds the painted image together with the pane that produced it, so a later resize can repaint
   * the same pane.
   */
  private static class CachedRender {
    public BufferedImage image;
    public JEditorPane pane;

    public CachedRender(BufferedImage image, JEditorPane pane) {
      this.image = image;
      this.pane = pane;
    }
  };

  /**
   * Paints the loading label with the same clip, translate and 20-times scale used for the cached
   * image.
   */
  protected void drawLoading(Graphics2D g, Rectangle rect) {
    Shape saved = g.getClip();
    g.clip(rect);
    g.translate(rect.x, rect.y);
    g.scale(20, 20);
    getLoading().paint(g);
    g.scale(0.05, 0.05);
    g.translate(-rect.x, -rect.y);
    g.setClip(saved);
  }

  protected ElxLoggerJ getLog() {
    return m_Log;
  }

  /**
   * Builds a designer image for one element. Only a URL load with no reusable pane runs on a new
   * thread; every other case runs synchronously inside the constructor. The result is stored on
   * the element.
   */
  private static class CacheLoader extends Thread {
    private CallbackElement m_Element;
    private JEditorPane m_Pane;
    private Rectangle m_Rectangle;
    private ControlSource m_ControlSource;
    private String m_CsrcType;

    public CacheLoader(CallbackElement elem, Rectangle rect, JEditorPane pane) {
      m_Element = elem;
      m_Pane = pane;
      // The rectangle is kept in pixels, one per 20 design units.
      m_Rectangle = new Rectangle(0, 0, rect.width / 20, rect.height / 20);
      m_ControlSource = m_Element.getControlSource();
      m_CsrcType = m_ControlSource.getType();
      // Only a fresh URL load runs in the background
      if ("URL".equals(m_CsrcType) && pane == null)
        start();
      else
        run();
    }

    /**
     * A Literal source is parsed as-is without ${...} substitution, and a URL source uses the
     * default string of its URL argument. Success stores a CachedRender and repaints the chunk, so
     * renderDesign runs again and draws it. Failure resets the cache to null, so the next
     * renderDesign starts a new load.
     */
    public void run() {
      try {
        JEditorPane pane = null;
        if (m_Pane != null) {
          pane = m_Pane;
        } else {
          pane = new JEditorPane();
          MyHTMLEditorKit kit = new MyHTMLEditorKit();
          pane.setEditorKit(kit);
          if ("Literal".equals(m_CsrcType)) {
            StringReader reader = new StringReader(m_ControlSource.getText());
            HTMLDocument doc = (HTMLDocument) kit.createDefaultDocument();
            kit.read(reader, doc, 0);
            pane.setDocument(doc);
          } else if ("URL".equals(m_CsrcType)) {
            pane.setPage(ArgumentMap.getDefaultString(m_ControlSource.getURL()));
          } else {
            // No control source context
            StringReader reader = new StringReader(DESIGNER_SAMPLE);
            HTMLDocument doc = (HTMLDocument) kit.createDefaultDocument();
            kit.read(reader, doc, 0);
            pane.setDocument(doc);
          }
        }
        pane.setBounds(0, 0, m_Rectangle.width, m_Rectangle.height);
        View v = pane.getUI().getRootView(pane);
        BufferedImage bi =
            new BufferedImage(m_Rectangle.width, m_Rectangle.height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = bi.createGraphics();
        g.clipRect(0, 0, m_Rectangle.width, m_Rectangle.height);
        v.paint(g, new Rectangle(0, 0, m_Rectangle.width, m_Rectangle.height));
        g.dispose();
        m_Element.setCachedRender(new CachedRender(bi, pane));
        m_Element.getChunk().repaint();
      } catch (Exception ex) {
        m_Log.warn("Can't render HTML: " + ex, ex);
        m_Element.setCachedRender(null);
      }
    }
  }

  /**
   * Returns null when the resource is missing or cannot be read, and the label is then built
   * without an icon.
   */
  private ImageIcon getImage(String name) {
    try {
      BufferedImage bi =
          ImageIO.read(Thread.currentThread().getContextClassLoader().getResource(BASE + name));
      if (bi != null) {
        return new ImageIcon(bi);
      }
    } catch (Exception ex) {
      // Icon is optional; fall through without it
    }
    return null;
  }

  /**
   * The label is created once per HTMLCallback and given its preferred size, because it is painted
   * directly without any layout.
   */
  private JLabel getLoading() {
    if (m_Loading == null) {
      m_Loading = new JLabel("HTML Loading...", getImage("new.png"), SwingConstants.LEFT);
      m_Loading.setSize(m_Loading.getPreferredSize());
    }
    return m_Loading;
  }

  private JLabel m_Loading;
  static final ElxLoggerJ m_Log = ElxLoggerJ.getLogger(HTMLCallback.class);

  /**
   * A load priority below zero makes the document load synchronously. IgnoreCharsetDirective makes
   * the parser ignore charset declarations in the HTML, which matters because content is read from
   * already-decoded strings.
   */
  private static class MyHTMLEditorKit extends HTMLEditorKit {
    public Document createDefaultDocument() {
      HTMLDocument doc = (HTMLDocument) super.createDefaultDocument();
      doc.setAsynchronousLoadPriority(-1);
      doc.putProperty("IgnoreCharsetDirective", Boolean.TRUE);
      return doc;
    }

    public ViewFactory getViewFactory() {
      return m_BasicViewFactory;
    }

    private BasicHTMLViewFactory m_BasicViewFactory = new BasicHTMLViewFactory();
  }

  /**
   * Image views are switched to synchronous loading so images are present when the view is
   * painted, rather than showing up after it.
   */
  private static class BasicHTMLViewFactory extends HTMLEditorKit.HTMLFactory {
    public View create(Element elem) {
      View v = super.create(elem);
      if (v instanceof ImageView)
        ((ImageView) v).setLoadsSynchronously(true);
      return v;
    }
  };
}
