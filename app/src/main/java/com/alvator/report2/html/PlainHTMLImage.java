package com.alvator.report2.html;

/**
 * An img element whose picture is already at a URL (src); with bounds it is drawn at their size,
 * without them at its own.
 */
public class PlainHTMLImage extends HTMLElement {

	public PlainHTMLImage() {
		super("img");
	}

	public void setSrc(String src) {
		addAttribute("src", src);
	}

	/** x and y are placed by the container; width and height size the image (pixels). */
	public void setBounds(int x, int y, int width, int height) {
		addAttribute("width", Integer.toString(width));
		addAttribute("height", Integer.toString(height));
	}
}
