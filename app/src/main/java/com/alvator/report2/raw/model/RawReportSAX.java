/*
 * Builds a RawReport from a report document. The first start tag equal to the handler's tag, which
 * defaults to "report", sets report-level options from its attributes. Each recognised child
 * element's start tag creates a sub-handler in m_Delegate, and its end tag casts that handler's
 * object and passes it to the report. Repeatable children such as page-setup, param, datasource,
 * style and section are added, while metadata, security and the scripts go through setters.
 * Unrecognised tags go to StyledElementSAX in both directions.
 */
package com.alvator.report2.raw.model;

import com.alvator.sax.BeanUtil;

import java.util.Locale;

import org.xml.sax.Attributes;

public class RawReportSAX extends StyledElementSAX {

	protected RawReport m_RawReport;

	private String m_Tag;

	public RawReportSAX() {
		this("report");
	}

	public RawReportSAX(String aTag) {
		// The report is created here, so each handler instance fills exactly one report.
		m_Tag = aTag;
		setRawReport(new RawReport());
	}

	public String getTag() {
		return m_Tag;
	}

	protected void setRawReport(RawReport aRawReport) {
		m_RawReport = aRawReport;
		setStyledElement(m_RawReport);
	}

	public Object getObject() {
		return m_RawReport;
	}

	protected void doStart(String aQName, Attributes aAttributes) {
		// Attributes are read only while m_AttributesInitialized is false; otherwise a tag with
		// the handler's name falls through to the child checks.
		if (!m_AttributesInitialized && aQName.equals(m_Tag)) {
			initAttributes(aAttributes);
		} else if (aQName.equals("metadata")) {
			m_Delegate = new MetadataSAX("metadata");
		} else if (aQName.equals("security")) {
			m_Delegate = new SecuritySAX("security");
		} else if (aQName.equals("function-definitions")) {
			m_Delegate = new ScriptSAX("function-definitions");
		} else if (aQName.equals("on-render-begin")) {
			m_Delegate = new ScriptSAX("on-render-begin");
		} else if (aQName.equals("on-render-end")) {
			m_Delegate = new ScriptSAX("on-render-end");
		} else if (aQName.equals("page-setup")) {
			m_Delegate = new PageSetupSAX("page-setup");
		} else if (aQName.equals("param")) {
			m_Delegate = new ParameterSAX("param");
		} else if (aQName.equals("datasource")) {
			m_Delegate = new DataSourceSAX("datasource");
		} else if (aQName.equals("style")) {
			m_Delegate = new StyleSAX("style");
		} else if (aQName.equals("stylesheet-ref")) {
			m_Delegate = new StylesheetRefSAX("stylesheet-ref");
		} else if (aQName.equals("section")) {
			m_Delegate = new SectionSAX("section");
		} else if (aQName.equals("section-invocation")) {
			m_Delegate = new SectionInvocationSAX("section-invocation");
		} else if (aQName.equals("render-details")) {
			m_Delegate = new RenderDetailsSAX("render-details");
		} else {
			super.doStart(aQName, aAttributes);
		}
	}

	protected void initAttributes(Attributes aAttributes) {
		Locale locale;

		// A null result from buildLocale leaves the report's locale unchanged.
		locale = BeanUtil.buildLocale(aAttributes.getValue("locale"));
		if (locale != null) {
			m_RawReport.setLocale(locale);
		}
		String attr = aAttributes.getValue("keep-page-count");
		if (attr != null) {
			// Only the exact text "Yes" gives true and any other present value gives false; an
			// absent attribute leaves the setting untouched.
			m_RawReport.setKeepPageCount("Yes".equals(attr));
		}
		attr = aAttributes.getValue("cache-all-properties");
		if (attr != null) {
			m_RawReport.setCacheAllProperties("Yes".equals(attr));
		}
		attr = aAttributes.getValue("repository-base");
		// Unlike the flags, repository-base is stored even when absent, which passes null.
		m_RawReport.setRepositoryBase(attr);

		attr = aAttributes.getValue("grid-enabled");
		if (attr != null) {
			m_RawReport.setGridEnabled("Yes".equals(attr));
		}
		attr = aAttributes.getValue("grid-visible");
		if (attr != null) {
			m_RawReport.setGridVisible("Yes".equals(attr));
		}

		attr = aAttributes.getValue("grid-x");
		if (attr != null) {
			// A plain integer is taken as is, and a number followed by "pt" is converted at 20
			// twips per point, so "12pt" and " 12 pt" both give 240. Any other text, such as
			// "1.5pt" or "12px", stores 0, and only the "pt" form logs an error.
			int i = 0;

			try {
				i = Integer.parseInt(attr);
			} catch (NumberFormatException e) {
				if (attr.endsWith("pt")) {
					String s = attr.substring(0, attr.length() - 2).trim();

					try {
						i = Integer.parseInt(s);

						// Convert point to twips
						i *= 20;
					} catch (NumberFormatException e1) {
						m_Log.error("Can't process GridX : " + aAttributes.getValue("grid-x"));
					}
				}
			}

			m_RawReport.setGridX(i);
		}
		attr = aAttributes.getValue("grid-y");
		if (attr != null) {
			// Parsed by the same rules as grid-x.
			int i = 0;

			try {
				i = Integer.parseInt(attr);
			} catch (NumberFormatException e) {
				if (attr.endsWith("pt")) {
					String s = attr.substring(0, attr.length() - 2).trim();

					try {
						i = Integer.parseInt(s);

						// Convert point to twips
						i *= 20;
					} catch (NumberFormatException e1) {
						m_Log.error("Can't process GridY : " + aAttributes.getValue("grid-y"));
					}
				}
			}

			m_RawReport.setGridY(i);
		}
		attr = aAttributes.getValue("description");
		// Stored even when absent, which passes null.
		m_RawReport.setDescription(attr);

		attr = aAttributes.getValue("disable-csv-auto-wrap");
		if (attr != null) {
			m_RawReport.setDisableCSVAutoWrap("Yes".equals(attr));
		}

		attr = aAttributes.getValue("disable-excel-auto-wrap");
		if (attr != null) {
			m_RawReport.setDisableExcelAutoWrap("Yes".equals(attr));
		}

		super.initAttributes(aAttributes);
	}

	protected void doEnd(String aQName) {
		// Reads m_Delegate, which the start of the same element assigned; each cast must match the
		// sub-handler type created in doStart.
		if (aQName.equals("metadata")) {
			m_RawReport.setMetadata((Metadata) m_Delegate.getObject());
		} else if (aQName.equals("security")) {
			m_RawReport.setSecurity((Security) m_Delegate.getObject());
		} else if (aQName.equals("function-definitions")) {
			m_RawReport.setFunctionDefinitions((Script) m_Delegate.getObject());
		} else if (aQName.equals("on-render-begin")) {
			m_RawReport.setOnRenderBegin((Script) m_Delegate.getObject());
		} else if (aQName.equals("on-render-end")) {
			m_RawReport.setOnRenderEnd((Script) m_Delegate.getObject());
		} else if (aQName.equals("page-setup")) {
			PageSetup pageSetup = (PageSetup) m_Delegate.getObject();
			m_RawReport.addPageSetup(pageSetup);
		} else if (aQName.equals("param")) {
			Parameter param = (Parameter) m_Delegate.getObject();
			m_RawReport.addParameter(param);
		} else if (aQName.equals("datasource")) {
			DataSource datasource = (DataSource) m_Delegate.getObject();
			m_RawReport.addDataSource(datasource);
		} else if (aQName.equals("style")) {
			Style style = (Style) m_Delegate.getObject();
			m_RawReport.addStyle(style);
		} else if (aQName.equals("stylesheet-ref")) {
			StylesheetRef stylesheetRef = (StylesheetRef) m_Delegate.getObject();
			m_RawReport.addStylesheet(stylesheetRef);
		} else if (aQName.equals("section")) {
			Section section = (Section) m_Delegate.getObject();
			m_RawReport.addSection(section);
		} else if (aQName.equals("section-invocation")) {
			SectionInvocation sectionInvocation = (SectionInvocation) m_Delegate.getObject();
			// A section-invocation is appended as a sequence step, not as a section.
			m_RawReport.addSequenceStep(sectionInvocation);
		} else if (aQName.equals("render-details")) {
			RenderDetails renderDetails = (RenderDetails) m_Delegate.getObject();
			m_RawReport.addRenderDetails(renderDetails);
		} else {
			super.doEnd(aQName);
		}
	}

}
