/*
 * Exposes a resource provider and control source, along with a settable cached Image and a
 * settable load-error flag.
 */
package com.alvator.report2.raw.model;

import java.awt.Image;

public interface ICachedImageHolder {
	public IResourceProvider getResourceProvider();
	public ControlSource getControlSource();
	public Image getImage();
	public void setImage(Image im);
	public boolean isLoadError();
	public void setLoadError(boolean b);
}
