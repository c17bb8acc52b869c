/*
 * Loads data source definitions from repository files or streams and runs composite data stores.
 * Each parse uses a builder with external entity and DTD loading turned off and unwraps a base64
 * gzip root when present before DataSourceDefinition builds the source. File loads pass through a
 * per-thread set of in-progress paths, then the source is renamed after its file, bound to it, and
 * cloned unless it is composite or raw. generate counts the records one data store pushes, and
 * buildMap turns a store's prefixed properties into a plain map.
 */
package com.alvator.ensemble.ds;

import com.alvator.arch.ByteUtil;
import com.alvator.arch.Elixir;
import com.alvator.arch.ElxLoggerJ;
import com.alvator.arch.ICachedFile;
import com.alvator.arch.RemoteMarker;
import com.alvator.arch.StringUtil;
import com.alvator.data2.Data2Constants;
import com.alvator.data2.DataException;
import com.alvator.data2.DataListener2;
import com.alvator.data2.DataSourceManager;
import com.alvator.data2.IDataSource;
import com.alvator.data2.Parameter;
import com.alvator.data2.PushContext;
import com.alvator.data2.datasource.DataSourceDefinition;
import com.alvator.data2.datasource.RawDataSource;
import com.alvator.data2.datasource.composite.CompositeDataSource;
import com.alvator.data2.datasource.composite.CompositeScope;
import com.alvator.data2.datasource.composite.DataStore;
import com.alvator.data2.datasource.composite.DataStoreRegistry;
import com.alvator.data2.output.IDataStore;
import com.alvator.jdom.Document;
import com.alvator.jdom.Element;
import com.alvator.jdom.JDOMException;
import com.alvator.jdom.input.SAXBuilder;
import com.alvator.js.JavaScriptEngine;
import com.alvator.repository.RMLFileObject;
import com.alvator.util.FileUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

public class DSUtil {

	public static boolean isRemote() {
		return Elixir.get(RemoteMarker.class) != null;
	}

	/**
	 * Acts only when the root has a security child: when encrypted is exactly "Yes", an empty name
	 * is filled with path and an existing name is kept; any other value clears the name to an
	 * empty string.
	 */
	public static void updateSecurityPath(Element root, String path) {
		Element node = root.getChild("security", DataSourceDefinition.NS_DATASOURCE);
		if (node != null) {
			assert path != null;

			if ("Yes".equals(node.getAttributeValue("encrypted"))) {
				if (StringUtil.isEmpty(node.getAttributeValue("name"))) {
					node.setAttribute("name", path);
				}
			} else {
				node.setAttribute("name", "");
			}
		}
	}

	/**
	 * Paths this thread is loading right now; load adds a path before parsing and removes it in
	 * finally, so the set is empty again once the outermost load returns.
	 */
	private static final ThreadLocal<Set<String>> CURRENTLY_LOADING = new ThreadLocal<Set<String>>();

	public static IDataSource load(RMLFileObject f) throws IOException {
		String path = f.getPathString();
		Set<String> cl = CURRENTLY_LOADING.get();
		if (cl == null) {
			cl = new HashSet<String>();
			CURRENTLY_LOADING.set(cl);
		} else if (cl.contains(path)) {
			// A path already in the set means a nested load reached a file still in progress, for
			// example A loading B, which loads A; the inner load of A throws instead of recursing.
			throw new IOException("Recursive load error in: " + path);
		}

		cl.add(path);
		try {
			return doLoad(f);
		} finally {
			cl.remove(path);
		}
	}

	/**
	 * Loads the file fully; a source that isn't composite gives an empty list.
	 */
	public static List<String> getDataStores(RMLFileObject f) throws IOException {
		List<String> dsNames = new ArrayList<String>();
		IDataSource ds = load(f);
		if (ds instanceof CompositeDataSource) {
			for (DataStore dStore : ((CompositeDataSource)ds).getDataStores()) {
				dsNames.add(dStore.getName());
			}
		}
		return dsNames;
	}

	/**
	 * Reads only the root's type attribute, after unwrapping, without building a data source; any
	 * parse or I/O failure is logged and rethrown as an IOException carrying the cause's text.
	 */
	public static String getDatasourceType(RMLFileObject f) throws IOException {
		SAXBuilder builder = createBuilder();
		try {
			InputStream is = f.getInputStream();
			try {
				Document doc = builder.build(is);
				assert doc != null;
				
				doc = decryptIfNecessary(builder, doc);
				
				return doc.getRootElement().getAttributeValue("type");
			} finally {
				FileUtil.close(is);
			}
		} catch (Exception e) {
			m_Log.error("Can't load " + f.getPath() + " : " + e, e);
			throw new IOException("Unable to load " + f.getPath() + " : " + e);
		}
	}

	public static List<Parameter> getParameters(RMLFileObject f) throws IOException {
		return getParameters(f, false);
	}
	
	public static List<Parameter> getParameters(RMLFileObject f, boolean validate) throws IOException {
		SAXBuilder builder = createBuilder();
		try {
			InputStream is = f.getInputStream();
			try {
				Document doc = builder.build(is);
				assert doc != null;

				doc = decryptIfNecessary(builder, doc);
				
				// Parameters come from the stored parameter-cache element, not from building the
				// source; with no cache the result is an empty list after a warning.
				Element cache = doc.getRootElement().getChild("parameter-cache", Data2Constants.NS_DATASOURCE);
				List<Parameter> parameters = new ArrayList<Parameter>();
				if (cache != null) {
					for (Element parm : (List<Element>) cache.getChildren("parameter", Data2Constants.NS_DATASOURCE)) {
						parameters.add(buildParameter(parm));
					}
				} else {
					m_Log.warn("Unable to cache parameters for " + f.getPath());
				}		
				return parameters;
			} finally {
				FileUtil.close(is);
			}
		} catch (Exception e) {
			m_Log.error("Can't load " + f.getName() + " : " + e, e);
			throw new IOException("Unable to load " + f.getName() + " : " + e);
		}
	}

	/**
	 * Takes one dependency per dependency child, from its on attribute, in document order; with no
	 * such children the array is empty.
	 */
	private static Parameter buildParameter(Element ele) {
		String name = ele.getAttributeValue("name");
		String type = ele.getAttributeValue("type");
		String defaultValue = ele.getAttributeValue("default-value");

		List<?> children = ele.getChildren("dependency", Data2Constants.NS_DATASOURCE);
		String[] dependencies = new String[children.size()];
		for (int i = 0; i < dependencies.length; i++) {
			dependencies[i] = ((Element)children.get(i)).getAttributeValue("on");
		}

		return new Parameter(name, type, defaultValue, dependencies);
	}

	private static IDataSource doLoad(RMLFileObject f) throws IOException {
		DataSourceManager dsm = Elixir.get(DataSourceManager.class);
		m_Log.debug("Reading DataSource from file: " + f.getName());
		SAXBuilder builder = createBuilder();
		try {
			InputStream is = f.getInputStream();
			try {
				Document doc = builder.build(is);
				assert doc != null;

				doc = decryptIfNecessary(builder, doc);
				IDataSource ds = DataSourceDefinition.load(dsm, doc.getRootElement());
				// The catch below also catches this IOException and rethrows a new one with this
				// message appended, so callers see the same Unable to load wording either way.
				if (ds == null) {
					m_Log.error("Can't load " + f.getName());
					throw new IOException("Unable to load " + f.getName());
				}
				postprocessLoad(f, ds);

				if (needsClone(ds)) {
					ds = DataSourceDefinition.clone(dsm, ds);
				}
				return ds;
			} finally {
				FileUtil.close(is);
			}
		} catch (Exception e) {
			m_Log.error("Can't load " + f.getName() + " : " + e, e);
			throw new IOException("Unable to load " + f.getName() + " : " + e);
		}
	}

	private static void postprocessLoad(RMLFileObject f, IDataSource ds) {
		String name = f.getName();
		// Only a trailing .ds is stripped: sales.ds becomes sales, while sales.xml stays as it is.
		if (name.endsWith(".ds")) {
			name = name.substring(0, name.length() - 3);
		}

		setName(ds, name);
		setFileObject(ds, f);
	}

	/**
	 * Null, composite and raw sources are returned as loaded; every other type is replaced by a
	 * copy from DataSourceDefinition.clone.
	 */
	private static boolean needsClone(IDataSource ds) {
		if (ds == null) {
			return false;
		}
		if (ds instanceof CompositeDataSource) {
			return false;
		}
		if (ds instanceof RawDataSource) {
			return false;
		}
		return true;
	}

	/**
	 * Every parse in this class, including the unwrapped inner document, uses a builder from here,
	 * so none of them reads external entities or DTDs.
	 */
	private static SAXBuilder createBuilder() {
		SAXBuilder builder = new SAXBuilder();
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		return builder;
	}

	private static Document decryptIfNecessary(SAXBuilder builder, Document doc) throws IOException, JDOMException {
		Element root = doc.getRootElement();
		// Only a root named encrypted-datasource in the datasource namespace is unwrapped; any
		// other document is returned unchanged.
		if (!root.getName().equals("encrypted-datasource") || !root.getNamespace().equals(Data2Constants.NS_DATASOURCE)) {
			return doc;
		}

		m_Log.info("loading encrypted datasource");
		String version = root.getAttributeValue("version");
		// Only version "1" is accepted; a missing or different version fails the load.
		if (!"1".equals(version)) {
			throw new IOException("Incorrect encryption version: " + version);
		}

		// The root text is base64-decoded, gunzipped and parsed as a new document, which replaces
		// the outer one.
		String base64 = root.getText();
		InputStream is = new ByteArrayInputStream(ByteUtil.decodeBase64(base64));
		GZIPInputStream zis = new GZIPInputStream(is);

		Document realDoc = builder.build(zis);
		zis.close();

		return realDoc;
	}

	/**
	 * Unlike the file load, this skips the recursion guard, the null check, renaming, file binding
	 * and cloning, and leaves closing the stream to the caller.
	 */
	public static IDataSource load(InputStream is) throws IOException {
		DataSourceManager dsm = Elixir.get(DataSourceManager.class);
		SAXBuilder builder = createBuilder();
		try {
			Document doc = builder.build(is);
			doc = decryptIfNecessary(builder, doc);
			return DataSourceDefinition.load(dsm, doc.getRootElement());
		} catch (JDOMException e) {
			m_Log.error("Can't load from input stream: " + e, e);
			throw new IOException("Unable to load from input stream: " + e);
		}
	}

	/**
	 * Renames through a public setName(String) found by reflection, and only when the name
	 * differs; a missing method or a failing call is logged, not thrown.
	 */
	public static void setName(IDataSource ds, String name) {
		if (!ds.getName().equals(name)) {
			Class<?> dsClass = ds.getClass();
			try {
				Method setName = dsClass.getMethod("setName", String.class);
				setName.invoke(ds, name);
			} catch (Exception e) {
				m_Log.error("Unable to set name of " + ds, e);
			}
		}
	}

	public static void setFileObject(IDataSource ds, RMLFileObject f) {
		ICachedFile cf = ds.getAdapter(ICachedFile.class);
		if (cf != null) {
			cf.setFileObject(f);
		}
	}

	public static void close(RMLFileObject f) {
	}

	/**
	 * Returns -1 when the registry has no listener for the store. Otherwise the composite's scope
	 * is pushed, its init script runs, the store's own source pushes through the counting wrapper,
	 * and the number of processed records is returned.
	 */
	public static int generate(CompositeDataSource p_Ds, PushContext p_Context, DataStore p_DS) throws DataException {
		DataListener2 dl = DataStoreRegistry.getDataListener(p_Context, p_DS);
		if (dl instanceof IDataStore) {
			((IDataStore)dl).setContext(p_Context);
			((IDataStore)dl).setName(p_DS.getName());
		}
		if (dl != null) {
			RecordCounter rc = new RecordCounter(dl);

			JavaScriptEngine js = JavaScriptEngine.getInstance();
			js.pushScope(new CompositeScope(p_Ds));
			try {
				p_Ds.initScript(p_Context);

				p_DS.getDataSource().pushTo(p_Context, rc);
			} finally {
				// This pop also runs if initScript or pushTo throws, so the scope leaves the engine's stack.
				js.popScope();
			}

			return rc.getCount();
		}
		return -1;
	}

	/**
	 * For a custom Java store the prefix is looked up by the class name in Java_ClassName; for any
	 * other store it is looked up by the type itself.
	 */
	public static Map<String, String> buildMap(PushContext p_Context, String p_Type, DataStore p_DS) {
		String type;
		if ("Custom Java DataStore".equals(p_Type)) {
			type = p_DS.getProperty("Java_ClassName");
		} else {
			type = p_Type;
		}

		Map<String, String> map = new HashMap<String, String>();
		String prefix = DataStoreRegistry.getPrefix(type);
		if (StringUtil.notEmpty(prefix)) {
			Map<String, String> props = p_DS.getProperties();
			for (String key : props.keySet()) {
				if (key.startsWith(prefix)) {
					// Java_ClassName is never copied, even when it starts with the prefix.
					if (!key.equals("Java_ClassName")) {
						String value = props.get(key);
						// Strips the prefix and lowercases the first letter unless the second
						// letter is uppercase: with prefix Xml_, Xml_FileName gives fileName while
						// Xml_URL stays URL. A key equal to the prefix leaves nothing and is
						// skipped.
						String newKey = key.substring(prefix.length());
						if (newKey.length() > 0) {
							boolean conv = true;
							if (newKey.length() > 1) {
								conv = !Character.isUpperCase(newKey.charAt(1));
							}
							if (conv) {
								newKey = Character.toLowerCase(newKey.charAt(0)) + newKey.substring(1);
							}
							map.put(newKey, value);
						}
					}
				}
			}
		}
		// The store's own name fills name unless a prefixed property already supplied one.
		if (!map.containsKey("name")) {
			map.put("name", p_DS.getName());
		}
		return map;
	}

	/**
	 * Copies by saving the source to an XML element and loading a new source from that element.
	 */
	public static IDataSource clone(IDataSource p_Source) {
		DataSourceManager dsm = Elixir.get(DataSourceManager.class);
		Element ele = DataSourceDefinition.save(p_Source);
		return DataSourceDefinition.load(dsm, ele);
	}

	private static final ElxLoggerJ 	m_Log = ElxLoggerJ.getLogger(DSUtil.class);
}
