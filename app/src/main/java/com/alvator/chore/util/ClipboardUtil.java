/*
 * Moves text and chore Holder objects through the system clipboard, using the plain string flavor
 * only. A holder goes onto the clipboard as a TransferableHolder, which keeps the holder reference
 * and writes it as chore XML through ChoreSAXOut only when a reader asks for the data. Reading
 * reverses this: the clipboard string is SAX-parsed with a HolderSAX handler into a new Holder,
 * which can then have loaded() called on it. Because both directions use stringFlavor, other
 * applications see a copied holder as XML text, and any text on the clipboard is tried as chore
 * XML.
 */
package com.alvator.chore.util;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.arch.xml.XMLWriter;
import com.alvator.chore.model.Holder;
import com.alvator.chore.model.HolderSAX;
import com.alvator.chore.sax.ChoreSAXOut;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

/**
 * Utilities for getting/setting the system clipboard.
 * 
 */

public class ClipboardUtil {

	/**
	 * Set the clipboard to a String.
	 */

	public static void setText(String s) {
		Toolkit.getDefaultToolkit()
				.getSystemClipboard()
				.setContents(
						ClipboardUtil.getTransferable(s),
						ClipboardUtil.m_Owner);
	}

	/**
	 * Get the current clipboard string.
	 */

	public static String getText() {
		Transferable transferable = Toolkit.getDefaultToolkit()
				.getSystemClipboard().getContents(null);
		try {
			// Any failure, including content without a string flavor, is reported as null rather
			// than thrown.
			return (String) transferable.getTransferData(ClipboardUtil.FLAVORS[0]);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Set the clipboard to hold a Holder.
	 */

	public static void setHolder(Holder holder) {
		Toolkit.getDefaultToolkit()
				.getSystemClipboard()
				.setContents(
						ClipboardUtil.getTransferable(holder),
						ClipboardUtil.m_Owner);
	}

	/**
	 * Get the current clipboard holder.
	 */

	public static Holder getHolder() {
		// Defaults to calling loaded() on the parsed holder.
		return getHolder(true);
	}

	/**
	 * Get the current clipboard holder.
	 */

	public static Holder getHolder(boolean isLoaded) {
		// Parsing failures are handled inside the two-argument getHolder, which falls back to an
		// empty Holder, so clipboard text that is not chore XML yields an empty holder, not null.
		Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		try {
			Transferable transferable = clipboard.getContents(null);
			return ClipboardUtil.getHolder(transferable, isLoaded);
		} catch (UnsupportedFlavorException e) {
			return null;
		} catch (IOException e) {
			m_Log.error("Error reading clipboard", e);
			return null;
		}
	}

	/**
	 * Protected methods for getting transferables of different flavors.
	 */

	protected static Transferable getTransferable(String s) {
		return new StringSelection(s);
	}

	protected static Transferable getTransferable(Holder holder) {
		// The holder is stored by reference and serialized only on request, so edits made to it
		// after setHolder show up in later pastes while this clipboard content remains in place.
		return new TransferableHolder(holder);
	}

	/**
	 * Protected method for getting a holder from a transferable.
	 */

	protected static Holder getHolder(Transferable transferable, boolean isLoaded)
			throws IOException, UnsupportedFlavorException {

		// try string flavor

		Holder holder = null;
		// Content that is not a string skips parsing and ends up as the empty holder below.
		if (transferable.isDataFlavorSupported(ClipboardUtil.FLAVORS[0])) {
			try {
				String choreData = (String) transferable.getTransferData(ClipboardUtil.FLAVORS[0]);
				StringReader sr = new StringReader(choreData);
				SAXParserFactory factory = SAXParserFactory.newInstance();
				// do not resolve external entities
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				SAXParser parser = factory.newSAXParser();
				HolderSAX saxHandler = new HolderSAX();
				parser.parse(new InputSource(sr), saxHandler);
				holder = (Holder) saxHandler.getObject();
				// With isLoaded false, the holder is returned without loaded() having been called,
				// leaving that step to the caller.
				if (isLoaded)
					holder.loaded();
			} catch (Exception e) {
				// Errors are logged and swallowed; holder stays null and is replaced below, so
				// malformed XML never reaches the caller as an exception.
				m_Log.error("Error parsing clipboard data", e);
			}
		}
		if (holder == null) {
			holder = new Holder();
		}
		return holder;
	}

	/**
	 * Implementation of transferable that can set a Holder as a string.
	 */

	public static class TransferableHolder implements Transferable {

		public TransferableHolder(Holder holder) {
			m_Holder = holder;
		}

		/**
		 * Get the transferable's data.
		 */

		@Override
		public Object getTransferData(DataFlavor flavor)
				throws UnsupportedFlavorException {
			if (flavor.equals(ClipboardUtil.FLAVORS[0])) {
				try {
					StringWriter sw = new StringWriter();
					XMLWriter xmlWriter = new XMLWriter(sw);
					xmlWriter.setOutput(sw);
					// The XMLWriter acts as the SAX handler, and the holder is written with
					// saveState true, unlike the deep copies made in JobLoader.
					new ChoreSAXOut(xmlWriter, m_Holder, true);
					// Flushing before reading the StringWriter ensures buffered output is included
					// in the returned text.
					xmlWriter.flush();
					return sw.toString();
				} catch (IOException e) {
					m_Log.error("Can't write to clipboard", e);
					return null;
				}
			}
			// Only stringFlavor is served; every other flavor is rejected.
			throw new UnsupportedFlavorException(flavor);
		}

		/**
		 * Get supported data flavors.
		 */

		@Override
		public DataFlavor[] getTransferDataFlavors() {
			return ClipboardUtil.FLAVORS;
		}

		/**
		 * Test whether dataflavor is supported or not.
		 */

		@Override
		public boolean isDataFlavorSupported(DataFlavor flavor) {
			for (int i = 0; i < ClipboardUtil.FLAVORS.length; i++) {
				if (flavor.equals(ClipboardUtil.FLAVORS[i])) {
					return true;
				}
			}
			return false;
		}

		private Holder m_Holder;

	}

	/**
	 * Clipboard owner that ignores loss of ownership.
	 */

	private static class Owner implements ClipboardOwner {

		/**
		 * Losing ownership needs no cleanup, because the holder's text is produced on demand and
		 * nothing is cached.
		 */
		@Override
		public void lostOwnership(Clipboard clip, Transferable trans) {
		}

	}

	/**
	 * Supported flavors.
	 */

	static final DataFlavor[] FLAVORS = { DataFlavor.stringFlavor };

	/**
	 * Clipboard owner.
	 */

	private static Owner m_Owner = new Owner();

	/**
	 * Logger.
	 */

	final static ElxLoggerJ m_Log = ElxLoggerJ.getLogger(ClipboardUtil.class);

}
