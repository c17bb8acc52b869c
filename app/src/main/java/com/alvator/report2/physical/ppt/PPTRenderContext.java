/*
 * Caches loaded report images between elements, keyed by picture path through the inherited cache,
 * so a picture used several times is loaded once. Each entry also carries the slide location after
 * its first embedding.
 */
package com.alvator.report2.physical.ppt;

import com.alvator.report2.RenderContext;

import java.awt.image.BufferedImage;

//------------------------------------------------------------------------
public class PPTRenderContext extends RenderContext
{
	//------------------------------------------------------------------------
	public PPTRenderContext()
	{
		super(null);
	}
	
	//------------------------------------------------------------------------
	public void setImageInfo(ImageInfo info)
	{
		setCache(info.key, info);
	}

	//------------------------------------------------------------------------
	public ImageInfo getImageInfo(String key)
	{
		return (ImageInfo) getCache(key);
	}
	
	//------------------------------------------------------------------------
	public static class ImageInfo
	{
		public ImageInfo(String key, String location, BufferedImage image)
		{
			this.key = key;
			this.location = location;
			this.image = image;
		}
		
		public String key;
		/**
		 * Null until the image is first added to a slide, after which ImageRenderer fills it in.
		 */
		public String location;
		public BufferedImage image;
	}
}
