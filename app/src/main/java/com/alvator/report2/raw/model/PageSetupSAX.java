/*
 * Builds a PageSetup from the attributes of one page-setup element during SAX parsing. The
 * delegate machinery calls doStart for each opening tag. The first time the handled tag arrives,
 * initAttributes copies its attributes into the PageSetup made by the constructor; every other tag
 * goes to the base delegate. getObject then returns that same PageSetup. Numeric attributes accept
 * either a plain integer or a number followed by pt, which is scaled by 20.
 */
package com.alvator.report2.raw.model;

import com.alvator.sax.BasicSAXDelegate;

import org.xml.sax.Attributes;

public
class PageSetupSAX extends BasicSAXDelegate {

	/**
	 * Uses the default page-setup tag.
	 */
	public PageSetupSAX() {
		this(PAGE_SETUP);
	}

	/**
	 * doStart matches the tag given here, and a fresh PageSetup is made so that each delegate
	 * fills its own object.
	 */
	public PageSetupSAX(String tag) {
		m_Tag = tag;
		setPageSetup(new PageSetup());
	}

	public String getTag() {
		return m_Tag;
	}

	@Override
	public Object getObject() {
		return m_PageSetup;
	}

	/**
	 * A subclass can swap in another PageSetup, but it must do so before parsing starts, because
	 * initAttributes writes into whatever object is held here.
	 */
	protected void setPageSetup(PageSetup pagesetup) {
		m_PageSetup = pagesetup;
	}

	@Override
	protected void doStart(String tag, Attributes ats) {
		// Only a matching tag that arrives while attributes are not yet initialized is read as
		// this element's own; other tags fall through to the base delegate.
		if (!m_AttributesInitialized && tag.equals(m_Tag))
			initAttributes(ats);
		else
			super.doStart(tag, ats);
	}

	@Override
	protected void initAttributes(Attributes ats) {
		// Name, paper, orientation and column layout are copied as raw strings, so an absent
		// attribute sets null.
		m_PageSetup.setName(ats.getValue("name"));
		m_PageSetup.setPaper(ats.getValue("paper"));
		// An absent numeric attribute leaves the PageSetup default untouched, while a present one
		// is always written, as 0 if it can't be parsed. A plain integer is taken as is, so "720"
		// gives 720. A value ending in pt has the suffix cut and the rest trimmed and multiplied
		// by 20, so "12 pt" becomes "12" and then 240. "12.5pt" fails both parses, is logged and
		// stays 0; "abc" has no pt and becomes 0 with no log.
		int width = 0;
		String width_str = ats.getValue("page-width");
		if (width_str != null) {
			try {
			    	width = Integer.parseInt(width_str);
			} catch (NumberFormatException e1) {
				if (width_str.endsWith("pt")) {
					try {
						width_str = width_str.substring(0, width_str.length() - 2).trim();
						width = Integer.parseInt(width_str) * 20;
					} catch (NumberFormatException e2) {
					    	// The log shows the original attribute value, since width_str has
					    	// already lost its suffix.
					    	m_Log.error("Can't process Width : " + ats.getValue("page-width"));
					}
				}
			}
			m_PageSetup.setWidth(width);
		}
		// Parsed the same way as the width, with the same rules for 0 and logging.
		int height = 0;
		String height_str = ats.getValue("page-height");
		if (height_str != null)
		{
			try {
			    	height = Integer.parseInt(height_str);
			} catch (NumberFormatException e1) {
				if (height_str.endsWith("pt")) {
					try {
						height_str = height_str.substring(0, height_str.length() - 2).trim();
						height = Integer.parseInt(height_str) * 20;
					} catch (NumberFormatException e2) {
					    	m_Log.error("Can't process Height : " + ats.getValue("page-height"));
					}
				}
			}
			m_PageSetup.setHeight(height);
		}
		m_PageSetup.setOrientation(ats.getValue("orientation"));
		// Uses the same integer-or-pt parse as the page sizes.
		int horizontalPageCount = 0;
		String horizontalPageCount_str = ats.getValue("horizontal-page-count");
		if (horizontalPageCount_str != null)
		{
			try {
			    	horizontalPageCount = Integer.parseInt(horizontalPageCount_str);
			} catch (NumberFormatException e1) {
				if (horizontalPageCount_str.endsWith("pt")) {
					try {
						horizontalPageCount_str = horizontalPageCount_str.substring(0, horizontalPageCount_str.length() - 2).trim();
						horizontalPageCount = Integer.parseInt(horizontalPageCount_str) * 20;
					} catch (NumberFormatException e2) {
					    	m_Log.error("Can't process HorizontalPageCount : " + ats.getValue("horizontal-page-count"));
					}
				}
			}
			m_PageSetup.setHorizontalPageCount(horizontalPageCount);
		}
		// The four margins, the column count and both spacings follow the same parse, and each is
		// set only when its attribute exists.
		int margin_top = 0;
		String margin_top_str = ats.getValue("margin-top");
		if (margin_top_str != null) {
			try {
			    	margin_top = Integer.parseInt(margin_top_str);
			} catch (NumberFormatException e1) {
				if (margin_top_str.endsWith("pt")) {
					try {
						margin_top_str = margin_top_str.substring(0, margin_top_str.length() - 2).trim();
						margin_top = Integer.parseInt(margin_top_str) * 20;
					} catch (NumberFormatException e2) {
					    	m_Log.error("Can't process Top : " + ats.getValue("margin-top"));
					}
				}
			}
			m_PageSetup.setTop(margin_top);
		}
		int margin_left = 0;
		String margin_left_str = ats.getValue("margin-left");
		if (margin_left_str != null) {
			try {
			    	margin_left = Integer.parseInt(margin_left_str);
			} catch (NumberFormatException e1) {
				if (margin_left_str.endsWith("pt")) {
					try {
						margin_left_str = margin_left_str.substring(0, margin_left_str.length() - 2).trim();
						margin_left = Integer.parseInt(margin_left_str) * 20;
					} catch (NumberFormatException e2) {
					    	m_Log.error("Can't process Left : " + ats.getValue("margin-left"));
					}
				}
			}
			m_PageSetup.setLeft(margin_left);
		}
		int margin_bottom = 0;
		String margin_bottom_str = ats.getValue("margin-bottom");
		if (margin_bottom_str != null) {
			try {
			    	margin_bottom = Integer.parseInt(margin_bottom_str);
			} catch (NumberFormatException e1) {
				if (margin_bottom_str.endsWith("pt")) {
					try {
						margin_bottom_str = margin_bottom_str.substring(0, margin_bottom_str.length() - 2).trim();
						margin_bottom = Integer.parseInt(margin_bottom_str) * 20;
					} catch (NumberFormatException e2) {
					    	m_Log.error("Can't process Bottom : " + ats.getValue("margin-bottom"));
					}
				}
			}
			m_PageSetup.setBottom(margin_bottom);
		}
		int margin_right = 0;
		String margin_right_str = ats.getValue("margin-right");
		if (margin_right_str != null) {
			try {
			    	margin_right = Integer.parseInt(margin_right_str);
			} catch (NumberFormatException e1) {
				if (margin_right_str.endsWith("pt")) {
					try {
						margin_right_str = margin_right_str.substring(0, margin_right_str.length() - 2).trim();
						margin_right = Integer.parseInt(margin_right_str) * 20;
					} catch (NumberFormatException e2) {
					    	m_Log.error("Can't process Right : " + ats.getValue("margin-right"));
					}
				}
			}
			m_PageSetup.setRight(margin_right);
		}
		int columnCount = 0;
		String columnCount_str = ats.getValue("column-count");
		if (columnCount_str != null) {
			try {
			    	columnCount = Integer.parseInt(columnCount_str);
			} catch (NumberFormatException e1) {
				if (columnCount_str.endsWith("pt")) {
					try {
						columnCount_str = columnCount_str.substring(0, columnCount_str.length() - 2).trim();
						columnCount = Integer.parseInt(columnCount_str) * 20;
					} catch (NumberFormatException e2) {
					    	m_Log.error("Can't process ColumnCount : " + ats.getValue("column-count"));
					}
				}
			}
			m_PageSetup.setColumnCount(columnCount);
		}
		int columnSpacing = 0;
		String columnSpacing_str = ats.getValue("column-spacing");
		if (columnSpacing_str != null) {
			try {
			    	columnSpacing = Integer.parseInt(columnSpacing_str);
			} catch (NumberFormatException e1) {
				if (columnSpacing_str.endsWith("pt")) {
					try {
						columnSpacing_str = columnSpacing_str.substring(0, columnSpacing_str.length() - 2).trim();
						columnSpacing = Integer.parseInt(columnSpacing_str) * 20;
					} catch (NumberFormatException e2) {
					    	m_Log.error("Can't process ColumnSpacing : " + ats.getValue("column-spacing"));
					}
				}
			}
			m_PageSetup.setColumnSpacing(columnSpacing);
		}
		int rowSpacing = 0;
		String rowSpacing_str = ats.getValue("row-spacing");
		if (rowSpacing_str != null) {
			try {
			    	rowSpacing = Integer.parseInt(rowSpacing_str);
			} catch (NumberFormatException e1) {
				if (rowSpacing_str.endsWith("pt")) {
					try {
						rowSpacing_str = rowSpacing_str.substring(0, rowSpacing_str.length() - 2).trim();
						rowSpacing = Integer.parseInt(rowSpacing_str) * 20;
					} catch (NumberFormatException e2) {
					    	m_Log.error("Can't process RowSpacing : " + ats.getValue("row-spacing"));
					}
				}
			}
			m_PageSetup.setRowSpacing(rowSpacing);
		}
		m_PageSetup.setColumnLayout(ats.getValue("column-layout"));
		// Called after the PageSetup fields are set, so the base delegate handles its part of the
		// attributes last.
		super.initAttributes(ats);
	}

	@Override
	protected void doEnd(String tag) {
		super.doEnd(tag);
	}


	/**
	 * Element name this delegate claims in doStart.
	 */
	private String m_Tag;
	protected PageSetup m_PageSetup;
	/**
	 * Default tag, the same text PageSetupSAXOut writes.
	 */
	static final String PAGE_SETUP = "page-setup";
}
