package com.alvator.report2.physical.pdf;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.report2.logical.model.LogicalElement;
import com.alvator.report2.logical.model.RTF;
import com.alvator.report2.physical.GraphicalRenderContext;
import com.alvator.report2.physical.PhysicalRenderContext;
import com.alvator.report2.util.MetricConvertor;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.StringReader;

import javax.swing.JEditorPane;
import javax.swing.text.Document;
import javax.swing.text.View;
import javax.swing.text.rtf.RTFEditorKit;

/**
 * 使用RTF在JDK JFC Swing和awt包的基础上实现的功能，设置为按图像显示时
 * 将RTF文本转换成Image图形处理。
 */
public class RTFRenderer extends BasicPhysicalRenderer {
	/**
	 * The kit, pane and document are reused for every RTF element, so this renderer is not safe to
	 * use on several threads at once.
	 */
	private RTFEditorKit m_RTFEditorKit;
	
	// the kit to handle display
	private JEditorPane m_EditorPane = new JEditorPane();

	// the document to render
	private Document m_Document;

	public RTFRenderer() {
		m_RTFEditorKit = new RTFEditorKit();

		// create an editor pane to handle rendering of rtf documents.
		m_EditorPane.setEditorKit(m_RTFEditorKit);

		// grab an empty document from the editor pane to load with rtf.
		m_Document = m_EditorPane.getDocument();
		// Installs the UI delegate, so getUI().getRootView is available when rendering.
		m_EditorPane.updateUI();
	}

    public void render(PhysicalRenderContext context, LogicalElement element) {
		RTF rtf = (RTF) element;
		Graphics graphics = ((GraphicalRenderContext)context).getGraphics();

        // 将RTF的显示区域从twip换算成点做单位
        int top = MetricConvertor.twipToPoint(rtf.getTop());
        int left = MetricConvertor.twipToPoint(rtf.getLeft());
        int width = MetricConvertor.twipToPoint(rtf.getWidth());
        int height = MetricConvertor.twipToPoint(rtf.getHeight());
        
		// resize the editor pane to the size of our view.
		m_EditorPane.setLocation(0, 0);
		m_EditorPane.setSize(new Dimension(width,height));

		// remove items from the document, if needed.
		try {
			// read() appends to the document, so the previous element's text has to be removed
			// first.
			m_Document.remove(0, m_Document.getLength());

			// load the document from a reader.  this method appends text to the
			// editors document so clean up may be needed before calling this method.
			StringReader sr = new StringReader(rtf.getText());
			m_RTFEditorKit.read(sr, m_Document, 0);

			// get the root view of this editorPane.
			View rootView = m_EditorPane.getUI().getRootView(m_EditorPane);
			// When shown as an image, the RTF is painted at the element's size into an ARGB buffer
			// and then drawn at (left, top). Each image gets a new key because m_KeyId is
			// incremented after each use. A zero width or height makes the BufferedImage
			// constructor throw, and that is logged.
			if (rtf.isShowAsImage()) {
				// render the document to a buffered image and then draw that
				// to the graphics object above.
				BufferedImage bi = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
				Graphics gi = bi.getGraphics();
				gi.clipRect(0, 0, width, height);

				rootView.paint(gi, new Rectangle(0, 0, width, height));
				gi.dispose();
				drawImage(context, graphics, "RTFkey"+this.m_KeyId, bi, left, top);			
				this.m_KeyId++;
				bi.flush();
			} else {
				// now render the view with our graphics object so it
				// draws the document where we tell it to.				
				rootView.paint(graphics, new Rectangle(left, top, width, height));
			}
		} catch (Exception e) {
			m_Log.error(e.toString());
			e.printStackTrace();
		}
	}
	
	private int m_KeyId;
	
	private static ElxLoggerJ m_Log = ElxLoggerJ.getLogger(RTFRenderer.class);
}
