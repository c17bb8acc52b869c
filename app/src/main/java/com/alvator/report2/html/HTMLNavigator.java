package com.alvator.report2.html;

import com.alvator.arch.ElixirExt;
import com.alvator.arch.ElxLoggerJ;
import com.alvator.jdom.Document;
import com.alvator.jdom.Element;
import com.alvator.jdom.input.SAXBuilder;
import com.alvator.report2.util.VariableSubstitution;
import com.alvator.util.FileUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Class <code>HTMLNavigator</code> is the default navigation pane renderer 
 * for the HTML report.
 *
 */
public class HTMLNavigator {

	//
	// Data Members
	//
	private static ElxLoggerJ m_Log = ElxLoggerJ.getLogger(HTMLNavigator.class);
	private File m_RootDir;
	private ClassLoader m_ClassLoader;
	private List<Integer> m_PageTotals = new ArrayList<Integer>();


	//
	// Methods
	//
	/**
	 * Renders the navigation parts of the report; the page list script,
	 * the index page and the navigation resources
	 * @param out the zip output stream writer to render the navigation to
	 * @param pages number of pages being rendered
	 * @param builder the Table of Contents builder
	 * @throws IOException thrown when writing to output stream fails
	 */
	public void render(ZipOutputStream out, int pages, TOCBuilder builder)
			throws IOException {
		// add pageList script suitable for the generator
		genPageList(out, pages);

		// The index page and the TOC entries are written only when a builder is supplied;
		// pageList.js and the resources are always written.
		if (builder != null) {
			// Write index.html.
			String indexHtml = substituteTOC(builder);
			ZipEntry entry = new ZipEntry("index" + getHTMLExtension());
			out.putNextEntry(entry);
			writeIndexHtml(out, indexHtml);
			out.closeEntry();
		}

		// Add needed resources
		Document doc = getFilesSpec();
		Element root = doc.getRootElement();
		// Each file element names a directory and a file name; the file is read from that
		// directory but stored under its bare name in the zip.
		Iterator<Element> iter = root.getChildren("file").iterator();
		while (iter.hasNext()) {
			Element elm = iter.next();
			String dir = elm.getAttributeValue("dir");
			String file = elm.getText();
			addResource(out, dir + "/" + file, file);
		}

		if (builder != null) {
			// The builder writes its own entries last, after all navigation resources.
			builder.render(out);
		}
	}

	/**
	 * Returns true if generation of total pages scripts can be done in real
	 * time.
	 * This is the default implementation.
	 */
	public boolean supportsPageTotalScripts() {
		return true;
	}

	/**
	 * Returns the next page total id
	 */
	public int getNextPageTotalId() {
		// The id is the index the next addPageTotal will take, and it matches totals[id] in
		// pageList.js.
		return m_PageTotals.size();
	}
	
	/**
	 * Adds a Page Total
	 * @param xpos the page total value to record
	 */
	public void addPageTotal(int xpos) {
		m_PageTotals.add(xpos);
	}

	//
	// Protected Methods
	//

	protected String getFilesSpecName() {
		return "html-files.xml";
	}

	protected Document getFilesSpec()
			throws IOException {
		String fileSpecName = getFilesSpecName();
		SAXBuilder builder = new SAXBuilder();
		Document doc;
		try {
			m_ClassLoader = Thread.currentThread().getContextClassLoader();
			// Sets the class loader that addResource also uses, so this must run before any
			// classpath resource is copied.
			doc = builder.build(m_ClassLoader.getResourceAsStream("resources/navigation/" + fileSpecName));
		}
		catch (Exception x) {
			throw new IOException("Unable to read from classpath " + fileSpecName + ": " + x);
		}

		return doc;
	}

	protected String getContentsExtension() {
		return ".html";
	}

	protected String getHTMLExtension() {
		return ".html";
	}

	/**
	 * Creates the 'pages' Javascript array that lists the
	 * pages in the report, and writes it out to the
	 * pageList.js file in the output stream.
	 */
	protected void genPageList(ZipOutputStream out, int pages) {
		StringBuffer buf = new StringBuffer();
		// Page numbers start at 1, so pages[0] is left unset; zero pages gives an empty array.
		buf.append("var pages = new Array();" + NL);
		for (int i = 1; i <= pages; i++) {
			buf.append("pages[" + i + "] = 'page" + i + getContentsExtension() + "';" + NL);
		}
		if (m_PageTotals.size() > 0) {
			buf.append(NL);
			buf.append("var totals = new Array();" + NL);
			for (int i = 0; i < m_PageTotals.size(); i++) {
				// Emits one line per total, e.g. "totals[0] = 12;", which the delayed-substitution
				// scripts read.
				buf.append("totals[" + i + "] = " + m_PageTotals.get(i) + ";" + NL);
			}
		}
		try {
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			OutputStreamWriter writer = new OutputStreamWriter(bout, "UTF-8");
			writer.write(buf.toString());
			writer.flush();
			// The script is encoded as UTF-8 before the zip entry is opened, so an encoding
			// failure leaves no partial entry.
			writer.close();
			ZipEntry entry = new ZipEntry("pageList.js");
			out.putNextEntry(entry);
			out.write(bout.toByteArray());
			out.closeEntry();
		}
		catch (IOException x) {
			// A failure is printed and swallowed, so rendering goes on without the page list.
			x.printStackTrace();
		}
	}

	/**
	 * Adds resource files to the output stream.
	 * @param out output stream
	 * @param resourcename resource path name to read the file's contents from
	 * @param zipentryname path and name of the entry in the zip file
	 */
	protected void addResource(ZipOutputStream out,
			String resourcename,
			String zipentryname) {
		InputStream inputStream = null;
		try {
			// A root directory, when set, takes priority over the classpath.
			if (m_RootDir != null) {
				File file = new File(m_RootDir, resourcename);
				inputStream = new FileInputStream(file);
			}
			else {
				inputStream = m_ClassLoader.getResourceAsStream("resources/navigation/" + resourcename);
			}
	        
			// Now save the bytes in a zip entry.
			ZipEntry entry = new ZipEntry(zipentryname);
			try {
				out.putNextEntry(entry);
				for (; ;) {
					// Copies one byte at a time until end of stream.
					int b = inputStream.read();
					if (b == -1)
						break;
					out.write(b);
				}
			}
			finally {
				out.flush();
				// The entry is closed even when copying fails, so the next entry can still be
				// started.
				out.closeEntry();
			}
		}
		catch (IOException x) {
			ElixirExt.error("HTMLNavigator.error-zipping" + x, x);
		}
		finally {
			FileUtil.close(inputStream);
		}
	}

	protected String getIndexContents(TOCBuilder builder)
			throws IOException {
		return builder.getIndexContents();
	}

	protected String getTOCContents(TOCBuilder builder)
			throws IOException {
		return builder.getTOCContents();
	}

	//
	// Private Methods
	//

	/**
	 * Writes the index.html content to the output stream.
	 * @param out output stream
	 * @param content content to draw in the page
	 */
	private void writeIndexHtml(OutputStream out, String content)
			throws IOException {
		OutputStreamWriter writer = new OutputStreamWriter(out, "UTF-8");
		writer.write(content);
		// Flushed but not closed, because closing the writer would close the zip stream.
		writer.flush();
	}

	private String substituteTOC(TOCBuilder builder)
			throws IOException {
		// Place the navigation part of the pane on the page.
		String navigation = getStringResource("common/navigation" + getHTMLExtension());
		String extension = getContentsExtension();
		// The template folder comes from the contents extension, e.g. ".html" gives
		// "html/index.html".
		String resourcename = extension.substring(1) + "/index" + getHTMLExtension();
		String index = getStringResource(resourcename);

		String pageIndex = getIndexContents(builder);
		String tocIndex = getTOCContents(builder);
		Map<String,String> vars = new HashMap<String,String>();
		vars.put("navigation", navigation);
		// A missing index or TOC becomes an empty string so the substitution still fills its
		// placeholder.
		vars.put("page-index", (pageIndex == null) ? "" : pageIndex);
		vars.put("toc-index", (tocIndex == null) ? "" : tocIndex);
		VariableSubstitution subst = new VariableSubstitution(vars);

		index = subst.substitute(index);

		return index;
	}

	private String getStringResource(String resourcepathname) {
		try {
			m_Log.info("Reading from resource " + "resources/navigation/" + resourcepathname);
			m_ClassLoader = Thread.currentThread().getContextClassLoader();
			InputStream inputStream = m_ClassLoader.getResourceAsStream("resources/navigation/" + resourcepathname);
			try {
				InputStreamReader reader = new InputStreamReader(inputStream, "UTF-8");
				StringWriter writer = new StringWriter();
				FileUtil.copyStream(reader, writer, false);
				return writer.toString();
			}
			finally {
				FileUtil.close(inputStream);
			}
		}
		catch (Exception x) {
			ElixirExt.error("HTMLNavigator.error-zipping" + x, x);
			// Returns null on any read error after reporting it.
			return null;
		}
	}

	protected static final String NL = System.getProperty("line.separator");

}
