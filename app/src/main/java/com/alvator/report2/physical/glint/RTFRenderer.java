/*
 * Renders rich text by loading it into a Swing editor pane sized to the element, painting the
 * pane's root view into an image, and drawing that image scaled into the element's box. The pane,
 * its RTF kit and its document are created once and reused, so each render replaces the document's
 * content.
 */
package com.alvator.report2.physical.glint;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.glint.GlintRenderContext;
import com.alvator.glint.IGlint;
import com.alvator.glint.Image;
import com.alvator.report2.logical.model.LogicalElement;
import com.alvator.report2.logical.model.RTF;
import com.alvator.report2.physical.PhysicalRenderContext;
import com.alvator.report2.util.MetricConvertor;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.StringReader;

import javax.swing.JEditorPane;
import javax.swing.text.Document;
import javax.swing.text.View;
import javax.swing.text.rtf.RTFEditorKit;

public class RTFRenderer extends BasicPhysicalRenderer {

	private static ElxLoggerJ m_Log = ElxLoggerJ.getLogger(RTFRenderer.class);

	private RTFEditorKit  m_RTFEditorKit;
	private JEditorPane   m_EditorPane = new JEditorPane();
	private Document      m_Document;
	/**
	 * Counter appended to each image key so every rendered image gets a distinct name, RTF0, RTF1
	 * and so on.
	 */
	private int           m_KeyId;

	public RTFRenderer() {
		m_RTFEditorKit = new RTFEditorKit();
		m_EditorPane.setEditorKit(m_RTFEditorKit);
		m_Document = m_EditorPane.getDocument();
		// updateUI installs the pane's UI delegate, which render relies on for getRootView.
		m_EditorPane.updateUI();
	}

	@Override
	public void render(PhysicalRenderContext context, LogicalElement element) {

		m_Log.debug("Entered");

		RTF _RTF = (RTF)element;

		IGlint g = ((GlintRenderContext)context).getGlint();

		int w = MetricConvertor.twipToPoint(_RTF.getWidth());
		int h = MetricConvertor.twipToPoint(_RTF.getHeight());

		m_EditorPane.setLocation(0, 0);
		// The pane's size sets the width the root view lays the text out to.
		m_EditorPane.setSize(new Dimension(w, h));

		try {
			// Clearing the document first keeps text from the previous element out of this one.
			m_Document.remove(0, m_Document.getLength());
			StringReader r = new StringReader(_RTF.getText());
			m_RTFEditorKit.read(r, m_Document, 0);
			View root = m_EditorPane.getUI().getRootView(m_EditorPane);

			/*
			  Create an image at the target resolution.
			 */
			final int resolution = 72;
			// With resolution 72 the image has as many pixels as the element has points; a larger
			// value would enlarge the image, and the scale below maps the view onto it.
			int wp = w * resolution / 72;
			int hp = h * resolution / 72;

			BufferedImage buff = new BufferedImage(wp, hp, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g2d = (Graphics2D)buff.getGraphics();
			g2d.clipRect(0, 0, wp, hp);
			g2d.scale(resolution / 72.0, resolution / 72.0);
			root.paint(g2d, new Rectangle(0, 0, w, h));
			g2d.dispose();

			g.drawScaledImage(g.defineImage(Image.getInstance(buff, "RTF" + m_KeyId)),
					_RTF.getLeft(), _RTF.getTop(), _RTF.getWidth(), _RTF.getHeight());
			m_KeyId++; buff.flush();
		} catch(Exception e) {
			// Any failure logs the error and leaves this element undrawn, without advancing the
			// key counter.
			m_Log.error(e.toString());
			e.printStackTrace();
		}
	}
}
