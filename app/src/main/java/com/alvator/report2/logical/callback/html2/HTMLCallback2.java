package com.alvator.report2.logical.callback.html2;

import com.alvator.report2.logical.callback.Callback;
import com.alvator.report2.logical.callback.CallbackContext;
import com.alvator.report2.logical.callback.HTMLCallback;
import com.alvator.report2.raw.model.CallbackElement;

import java.awt.Graphics2D;
import java.awt.Rectangle;

/**
 * The second HTML callback, switched on with the system property elx.rml.html2=true. With no other
 * HTML layout engine in the program it lays the HTML out with the Swing HTML kit, as HTMLCallback
 * does.
 */
public class HTMLCallback2 implements Callback {

	public static boolean isEnabledJ() {
		return Boolean.getBoolean("elx.rml.html2");
	}

	public void render(CallbackElement elem, CallbackContext context) {
		new HTMLCallback().render1(elem, context);
	}

	public void renderDesign(CallbackElement elem, Graphics2D g, Rectangle rect) {
		new HTMLCallback().renderDesign(elem, g, rect);
	}
}
