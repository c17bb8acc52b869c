/*
 * Renders RTF from a callback element's control source onto a Glint target. Each instance builds
 * one JEditorPane with an RTFEditorKit and document and reuses them on every call. render resizes
 * the pane, replaces the document text with the substituted RTF, and paints the root view through
 * a GraphicsToGlint adapter. render is synchronized because all calls share that pane and
 * document.
 */
package com.alvator.report2.logical.callback;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.glint.IGlint;
import com.alvator.glint.g.GraphicsToGlint;
import com.alvator.report2.data.ControlSourceProcessor;
import com.alvator.report2.raw.model.CallbackElement;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.io.StringReader;

import javax.swing.JEditorPane;
import javax.swing.text.Document;
import javax.swing.text.View;
import javax.swing.text.rtf.RTFEditorKit;

/**
 * The <code>RTFCallback</code> class is a callback mechanism renderer that
 * renders RTF contents for Glint targets.
 */

public class RTFCallback implements Callback {
  /**
   * RTF writes literal braces with a preceding backslash, so a placeholder typed as ${name}
   * appears in RTF source as $\{name\}.
   */
  public static final String START_RTF = "$\\{";
  public static final String END_RTF = "\\}";
  private RTFEditorKit m_RTFEditorKit;
  private JEditorPane m_EditorPane;
  private Document m_Document;

  public RTFCallback() {
    m_EditorPane = new JEditorPane();
    m_RTFEditorKit = new RTFEditorKit();
    m_EditorPane.setEditorKit(m_RTFEditorKit);
    m_Document = m_EditorPane.getDocument();
    m_EditorPane.updateUI();
  }

  /** Renders the RTF Content */
  public synchronized void render(CallbackElement elem, CallbackContext context) {
    Dimension d = context.getSize();
    int width = d.width / 20;
    int height = d.height / 20;
    // Sizes below 20 units round down to zero pixels, and nothing is painted in that case.
    if (width <= 0 || height <= 0)
      return;
    m_EditorPane.setLocation(0, 0);
    m_EditorPane.setSize(new Dimension(width, height));
    try {
      Object data = ControlSourceProcessor.getData(elem.getControlSource());
      String text = context.substitute(String.valueOf(data), START_RTF, END_RTF);
      // The document is reused across calls, so its old content is removed before the new RTF is
      // read in at offset 0.
      m_Document.remove(0, m_Document.getLength());
      StringReader reader = new StringReader(text);
      m_RTFEditorKit.read(reader, m_Document, 0);
      View v = m_EditorPane.getUI().getRootView(m_EditorPane);
      IGlint glint = context.getGlint();
      v.paint(new GraphicsToGlint(glint, new Rectangle(0, 0, width, height)), new Rectangle(0, 0,
          width, height));
      glint.flush();
    } catch (Exception ex) {
      m_Log.error(ex.toString());
      ex.printStackTrace();
    }
  }

  public void renderDesign(CallbackElement elem, Graphics2D g, Rectangle rect) {
  }

  /** Returns an instance of the logger */

  protected ElxLoggerJ getLog() {
    return m_Log;
  }

  private static ElxLoggerJ m_Log = ElxLoggerJ.getLogger(RTFCallback.class);
}
