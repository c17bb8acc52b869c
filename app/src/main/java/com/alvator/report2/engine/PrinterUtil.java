package com.alvator.report2.engine;

import com.alvator.report2.logical.model.Page;
import com.alvator.report2.raw.model.PageSetup;

import java.awt.Dimension;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import javax.print.attribute.standard.MediaSizeName;

/**
 * Page formats for printing logical pages, and media names by their printed name.
 */
public final class PrinterUtil {
	private PrinterUtil() {
	}

	/**
	 * The media of the given name, as printed ("iso-a4", "na-letter") or as its constant
	 * ("ISO_A4"); null when none matches.
	 */
	public static MediaSizeName lookup(String name) {
		if (name == null) {
			return null;
		}
		for (Field field : MediaSizeName.class.getFields()) {
			if (Modifier.isStatic(field.getModifiers()) && field.getType() == MediaSizeName.class) {
				try {
					MediaSizeName media = (MediaSizeName) field.get(null);
					if (name.equalsIgnoreCase(media.toString()) || name.equalsIgnoreCase(field.getName())) {
						return media;
					}
				} catch (IllegalAccessException e) {
					// not readable: skip
				}
			}
		}
		return null;
	}

	/** The page format of the page's setup, in points, the whole page printable. */
	public static PageFormat getPageFormat(Page page) {
		PageSetup pageSetup = page.getPageSetup();
		int width = pageSetup.getWidth() / 20;
		int height = pageSetup.getHeight() / 20;
		return format(width, height, isLandscape(pageSetup));
	}

	/** The page format of the physical paper size (in twips), with the page's orientation. */
	public static PageFormat getScaledPageFormat(Page page, Dimension physicalSize) {
		boolean landscape = isLandscape(page.getPageSetup());
		int width = physicalSize.width / 20;
		int height = physicalSize.height / 20;
		if (landscape) {
			return format(Math.max(width, height), Math.min(width, height), true);
		}
		return format(width, height, false);
	}

	private static boolean isLandscape(PageSetup pageSetup) {
		return PageSetup.LANDSCAPE.equals(pageSetup.getOrientation());
	}

	private static PageFormat format(int width, int height, boolean landscape) {
		Paper paper = new Paper();
		PageFormat pf = new PageFormat();
		if (landscape) {
			paper.setSize(height, width);
			paper.setImageableArea(0, 0, height, width);
			pf.setOrientation(PageFormat.LANDSCAPE);
		} else {
			paper.setSize(width, height);
			paper.setImageableArea(0, 0, width, height);
			pf.setOrientation(PageFormat.PORTRAIT);
		}
		pf.setPaper(paper);
		return pf;
	}
}
