/*
 * Renders a check box as one image inside a padded rectangle. The on or off image is chosen from
 * the value read through the box's control source and aligned by the box's own alignment, with
 * clipping.
 */
package com.alvator.report2.logical.renderer;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.report2.data.ControlSourceProcessor;
import com.alvator.report2.logical.LogicalRenderContext;
import com.alvator.report2.logical.model.Image;
import com.alvator.report2.logical.model.Rectangle;
import com.alvator.report2.raw.model.CheckBox;
import com.alvator.report2.raw.model.RawModelElement;
import com.alvator.report2.util.ImageLoader;
import com.alvator.report2.util.LogicalImageLoader;

public class CheckBoxRenderer extends BasicLogicalRenderer
	{
	public void render(LogicalRenderContext renderContext, RawModelElement element)
		{
		CheckBox checkBox = (CheckBox) element;
		if (checkBox.isVisible())
			{
			Rectangle rectangle = buildRect(checkBox);
			rectangle.setCurvedClip(false);
			rectangle.setPaddedClip(true);
	
			Image logicalImage = new Image();
			insetBorder(checkBox, logicalImage);
	
			com.alvator.report2.raw.model.ControlSource imagePath = (getValue(renderContext, checkBox) ?
				checkBox.getOnImage() : checkBox.getOffImage());
			
			ImageLoader.Descriptor desc = 
				LogicalImageLoader.resolve(renderContext, imagePath);
			// If the chosen image path resolves to nothing, the method returns before the
			// rectangle is added, so the box adds nothing to the page.
			if (desc == null)
				{
				return;
				}
				
			// A descriptor may carry only a name, without a loaded image; the picture name is set
			// either way.
			if (desc.image != null)
				{
				logicalImage.setImage(desc.image);
				}
			logicalImage.setPicture(desc.name);
	
			logicalImage.setSizeMode("Clip"); //$NON-NLS-1$
			logicalImage.setHorizontalAlign(checkBox.getHorizontalAlign());
			logicalImage.setVerticalAlign(checkBox.getVerticalAlign());
			rectangle.addLogicalElement(logicalImage);
	
			renderContext.addElement(rectangle);
			} // if
		} // render

	protected java.awt.Image getImage(LogicalRenderContext renderContext, String fileName)
		{
		return ImageLoader.loadFromPath(renderContext, fileName);
		}

	/**
	 * Any non-null value except Boolean.FALSE counts as checked, so the string "false" or the
	 * number 0 still picks the on image. A null value picks the off image.
	 */
	protected static boolean getValue(LogicalRenderContext renderContext, CheckBox checkbox)
		{
		Object collaboratorValue = ControlSourceProcessor.getData(checkbox.getControlSource());
		if (collaboratorValue != null)
			{
			return !Boolean.FALSE.equals(collaboratorValue);
			}
		
		return false;
		} // getValue
		
	protected ElxLoggerJ getLog()
		{
		return _Log;
		} // getLog

	private static ElxLoggerJ _Log = ElxLoggerJ.getLogger(CheckBoxRenderer.class);
	} // class CheckBoxRenderer
