package com.alvator.report2.engine;

import com.alvator.arch.ElixirExt;
import com.alvator.arch.StringUtil;
import com.alvator.report2.RenderException;
import com.alvator.report2.logical.model.Page;
import com.alvator.report2.logical.model.PageSequence;
import com.alvator.report2.print.PrintAttribute;
import com.alvator.report2.raw.model.Parameter;
import com.alvator.report2.raw.model.RenderDetails;

import java.awt.Dimension;
import java.util.Iterator;

import javax.print.DocFlavor;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.standard.MediaSize;
import javax.print.attribute.standard.MediaSizeName;
import javax.print.attribute.standard.PrinterName;

/**
 * The PrintPageListener represents a page listener that sends output
 * to a printer.
 */
public class PrintPageListener implements PageListener {
	// Build a page listener for printing; the result is not used
	public PrintPageListener(final Result result) {
	}
	// Start rendering a report
	@Override
	public void startReport(final PageSource pageSource) throws RenderException {
		m_PageSource = pageSource;
	}
	// Start rendering a page sequence
	@Override
	public void startPageSequence(final PageSequence pageSequence) throws RenderException {
		// No action
	}
	// Render a logical page to the printer
	@Override
	public void addPage(Page page) throws RenderException {
		// The printable is built lazily on the first page, so a report with no pages never looks
		// up a print service.
		if (m_Printable == null) {
			preparePrintable();
		}
		try {
			m_Printable.addPage(page);
		} catch (Exception exception) {
			throw new RenderException("Error during printing: " + exception, exception);
		}
	}
	// End rendering a page sequence
	@Override
	public void endPageSequence(PageSequence pageSequence) throws RenderException {
		// No action
	}
	// Finish rendering a report
	@Override
	public void endReport(PageSource pageSource) throws RenderException {
		// With no pages m_Printable is still null here and there is nothing to finish.
		if (m_Printable != null) {
			m_Printable.endReport();
		}
		// Clearing the fields lets the same listener run another report, which rebuilds the
		// printable on its first page.
		m_PageSource = null;
		m_AttributeSet = null;
		m_Printable = null;
		m_PrintService = null;
	}
	/**
	 * Prepare the printing subsystem
	 */
	private void preparePrintable() throws RenderException {
		RenderDetails renderDetails = m_PageSource.getRenderDetails();
		buildPrintService(renderDetails);
		// Only reachable when no printer matched and the platform has no default print service.
		if (m_PrintService == null) {
			throw new RenderException("Cannot locate print service");
		}
		// A fresh renderer is started on the page source before the printable is built; its result
		// is not kept.
		new EyeRenderer(true).startReport(m_PageSource);
		Dimension mediaSize = null;
		final String mediaName = renderDetails.getParameterValue("Media");
		// Without a "Media" parameter the size stays null and is passed on as null.
		if (mediaName != null) {
			final MediaSizeName mediaSizeName = PrinterUtil.lookup(mediaName);
			mediaSize = getMediaSize(mediaSizeName);
		}
		m_Printable = new ThreadedPrintable(m_PageSource, m_PrintService, m_AttributeSet, mediaSize);
	}
	// Build the attribute set with the requested parameters
	private void buildPrintService(RenderDetails renderDetails) {
		// Each call starts a new attribute set, so parameters from a previous report do not carry
		// over.
		m_AttributeSet = new HashPrintRequestAttributeSet();
		for (Iterator<Parameter> iterator = renderDetails.getParameterIterator(); iterator.hasNext();) {
			Parameter parameter = iterator.next();
			PrintAttribute printAttribute = PrintAttribute.create(parameter.getKey(), parameter.getValue());
			// Parameters that do not map to a print attribute come back as null and are skipped.
			if (printAttribute != null) {
				printAttribute.buildAttributeSet(m_AttributeSet);
			}
		}
		final DocFlavor docFlavor = DocFlavor.SERVICE_FORMATTED.PAGEABLE;
		final String printerName = renderDetails.getParameterValue("PrinterName");
		if (StringUtil.notEmpty(printerName)) {
			// Only services that accept a pageable document and the collected attributes are
			// candidates, so a named printer that rejects an attribute is treated as not found.
			PrintService printService[] = PrintServiceLookup.lookupPrintServices(docFlavor, m_AttributeSet);
			for (int i = 0; i < printService.length; i++) {
				// Printer names are compared exactly, including case.
				if (printerName.equals(printService[i].getAttribute(PrinterName.class).getValue())) {
					m_PrintService = printService[i];
					break;
				}
			}
			if (m_PrintService == null) {
				ElixirExt.warn("Printer: " + printerName + " Not found");
			}
		}
		// Falls back to the default printer both when no name was given and when the name matched
		// nothing.
		if (m_PrintService == null) {
			m_PrintService = PrintServiceLookup.lookupDefaultPrintService();
		}
	}

	/**
	 * Returns an appropriate media size (in twips) for the specified name.
	 */
	private Dimension getMediaSize(MediaSizeName mediaSizeName) {
		MediaSize mediaSize = MediaSize.getMediaSizeForName(mediaSizeName);
		final int inchUnits = MediaSize.INCH;
		// 1440 twips per inch, so A4 at about 8.27 x 11.69 inches gives roughly 11905 x 16837.
		int width = (int) (mediaSize.getX(inchUnits) * 1440f);
		int height = (int) (mediaSize.getY(inchUnits) * 1440f);
		return new Dimension(width, height);
	}


	// Last page source received
	private PageSource m_PageSource;
	// Current printable object
	private ThreadedPrintable m_Printable;
	// Print service to be used
	private PrintService m_PrintService;
	// Printer attributes
	private HashPrintRequestAttributeSet m_AttributeSet;
}
