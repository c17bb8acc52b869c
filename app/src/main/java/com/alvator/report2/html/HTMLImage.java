package com.alvator.report2.html;

import com.alvator.report2.raw.constants.Alignment;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Map;

/**
 * An img element whose src, size and position attributes are computed from the image when its
 * attributes are read.
 */
public class HTMLImage extends HTMLElement implements HTMLConstants {

	//
	// Constructors
	//

	/** Creates a new HTMLImage */
	public HTMLImage(HTMLGenerator generator) {
		super("img");
		m_Generator = generator;
	}


	//
	// Setters
	//

	/** Sets the BufferedImage that this HTMLImage works with.
	 * @param image should be non-null
	 */
	public void setImage(BufferedImage image) {
		if (image == null) {
			throw new IllegalArgumentException("image null");
		}
		m_Image = image;
	}

	/** Sets the size mode.  
	 * Should be equal to "Stretch", "Zoom", or "Clip"
	 */
	public void setSizeMode(String mode) {
		m_SizeMode = mode;
	}
	
	/** Sets the alignment.  
	 * Should be one of the values understood by Alignment
	 */
	public void setAlignment(int alignment) {
		m_Alignment = alignment;
	}

	/** Set the bounds for this image element */
	public void setBounds(int x, int y, int width, int height) {
		// x, y ignored
		m_Width = width;
		// Width and height give the target box that the size mode fits the image into.
		m_Height = height;
	}


	//
	// HTMLElement Overrides
	//
	
	/** Returns the attributes of this element, building the image
	 * if necessary, and adding it to the html generator.
	 */
	@Override
	public Map<String,String> getAttributes() {		
		if (m_Image != null) {
			try {
				// Runs on every getAttributes call; addAttribute overwrites by name, so repeated
				// builds replace src, width and height rather than duplicating them.
				buildImage();
			}
			catch (IOException x) {
				throw new RuntimeException("Error building image: " + x, x);
			}
		}
		return super.getAttributes();
	}


	//
	// Implementation
	//

	protected void buildImage()
	throws IOException {
		if (m_Width <= 0) {
			// A zero or negative width produces an img with no src at all.
			return;
		}
		BufferedImage image = null;
		if ("Clip".equals(m_SizeMode)) {
			// Clip crops the source to the box first, so the generator receives the cropped image
			// and the size attributes below describe that cropped image.
			image = ImageUtil.clip(m_Image, new Dimension(m_Width, m_Height), m_Alignment);
		}
		else {
			image = m_Image;
		}
		addAttribute("src", m_Generator.getImageId(image));
		if ("Stretch".equals(m_SizeMode)) {
			addAttribute("width", Integer.toString(m_Width));
			addAttribute("height", Integer.toString(m_Height));
		}
		else if ("Clip".equals(m_SizeMode)) {
			Point topleft = 
					Alignment.getTopLeft(new Dimension(image.getWidth(), image.getHeight()), 
							new Dimension(m_Width, m_Height), 
							m_Alignment);
			// A zero offset means the cropped image fills the box from its corner.
			if (topleft.x == 0 && topleft.y == 0) {
				Style style = new Style();
				style.add("position", "absolute");
				addStyle(style);
			}
			else {
				Style style = new Style();
				style.add("position", "relative");
				// The image is shifted inside the box by the alignment offset, e.g. left:10px.
				style.add("left", Integer.toString(topleft.x) + UNITS);
				style.add("top", Integer.toString(topleft.y)  + UNITS);
				addStyle(style);
			}
			addAttribute("width", Integer.toString(image.getWidth()));
			addAttribute("height", Integer.toString(image.getHeight()));
		}
		else if ("Zoom".equals(m_SizeMode)) {
			// Scales by the smaller ratio so the whole image fits; a 200x100 image in a 100x100
			// box gives ratio 0.5 and 100x50.
			double xratio = m_Width / (double) image.getWidth();
			double yratio = m_Height / (double) image.getHeight();
			double ratio = Math.min(xratio, yratio);
			Point topleft = 
					Alignment.getTopLeft(new Dimension((int)(image.getWidth() * ratio), (int) (image.getHeight() * ratio)), 
							new Dimension(m_Width, m_Height), 
							m_Alignment);
			if (topleft.x != 0 || topleft.y != 0) {
				Style style = new Style();
				style.add("position", "relative");
				style.add("left", Integer.toString(topleft.x) + UNITS);
				style.add("top", Integer.toString(topleft.y) + UNITS);
				addStyle(style);
			}
			// Sizes are truncated to whole pixels, e.g. 33.9 becomes 33.
			addAttribute("width", Integer.toString((int) (image.getWidth() * ratio)));
			addAttribute("height", Integer.toString((int) (image.getHeight() * ratio)));
		}
	}

	/**
	 * Stretch and Zoom reuse the source unchanged; Clip can share only when the image already fits
	 * inside the box.
	 */
	protected boolean canShare() {
		if ("Stretch".equals(m_SizeMode)) {
			return true;
		}
		else if ("Zoom".equals(m_SizeMode)) {
			return true;
		}
		else if ("Clip".equals(m_SizeMode)) {
			int imgW = m_Image.getWidth();
			int imgH = m_Image.getHeight();
			if ((imgW <= m_Width) && (imgH <= m_Height)) {
				return true;
			}
		}
		return false;
	}


	//
	// Data Members
	//

	private HTMLGenerator m_Generator;
	private BufferedImage m_Image;
	private String m_SizeMode;
	private int m_Alignment;
	private int m_Width;
	private int m_Height;
}
