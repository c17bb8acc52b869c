/*
 * Reads and writes the XML form of a DerivedDataSource. getDataSource validates a ds:datasource
 * element and builds the data source from its ds:derivative child's parent reference, prefix and
 * discard list. It then walks that child's elements in document order and turns each javascript,
 * join or cross-join element into a derivative, added in that order. setDataSource reverses this;
 * getItem picks a writer by runtime class and returns null for any other class, so those
 * derivatives are left out. Discard lists use the same buildDiscardSet and writeDiscardSet pair at
 * both levels.
 */
package com.alvator.data2.datasource.derivative;

import com.alvator.arch.StringUtil;
import com.alvator.data2.DataException;
import com.alvator.data2.DataSchema;
import com.alvator.data2.DataSourceManager;
import com.alvator.data2.DataType;
import com.alvator.data2.IDataSource;
import com.alvator.data2.datasource.DataSourceDefinition;
import com.alvator.jdom.Element;
import com.alvator.jdom.Namespace;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public
class DerivativeDefinition extends DataSourceDefinition {

	public
	IDataSource getDataSource(DataSourceManager dsMgr, Element dselem)
		throws DataException {

		// The namespace is compared with ==, so only the NS_DATASOURCE instance itself passes.
		if (!("datasource".equals(dselem.getName()) &&
			dselem.getNamespace() == NS_DATASOURCE)) {
			throw new IllegalArgumentException(
				"Element " + dselem.getName() + " is not a ds:datasource");
		}

		String dsName = dselem.getAttributeValue("name");

		Element delem = dselem.getChild("derivative", NS_DATASOURCE);
		if (delem == null) {
			throw new DataException("Can't load derivative element");
		}

		IDataSource parent = getParent(dsMgr, delem);
		DerivedDataSource dds = new DerivedDataSource(dsName, parent);
		Prefix prefix = Prefix.getInstance(delem.getAttributeValue(PREFIX));
		dds.setPrefix(prefix);
		dds.setDiscardSet(buildDiscardSet(delem));

/*
Process the steps here - make sure you do this after
buildDiscardSet()
*/

		List<Element> elems = delem.getChildren();

		// getChildren() also returns the discard elements; they and any other unmatched names fall
		// through the chain without effect.
		for (Element elem : elems) {

			String actionName = elem.getName();

			if ("javascript".equals(actionName)) {
				buildJavaScript(dds, elem);
			}

			else if ("join".equals(actionName)) {
				buildJoin(dsMgr, dds, elem);
			}

			else if ("cross-join".equals(actionName)) {
				buildCrossJoin(dsMgr, dds, elem);
			}
		}

		return dds;
	}

	private
	void buildCrossJoin(DataSourceManager dsMgr, DerivedDataSource dds,
		Element elem) throws DataException {

		IDataSource parent = getParent(dsMgr, elem);
		CrossJoinDerivative crossJoin = new CrossJoinDerivative(parent);
		String prefix = elem.getAttributeValue(PREFIX);

		// Without a prefix attribute the derivative keeps its empty default; a present but empty
		// attribute is mapped to EMPTY_PREFIX by setPrefix.
		if (prefix != null) {
			crossJoin.setPrefix(prefix);
		}

		// setDiscardSet rebuilds the cross-join output schema from the secondary schema minus
		// these names; the prefix is applied later when column names are read.
		crossJoin.setDiscardSet(buildDiscardSet(elem));
		dds.addDerivative(crossJoin);
	}

	private
	void buildJavaScript(DerivedDataSource dds, Element elem) {

		Element preElem = elem.getChild("pre-processing", NS_DATASOURCE);
		String preProcessing = (preElem == null? null : preElem.getText());
		List<Element> columns = elem.getChildren("column", NS_DATASOURCE);
		Iterator<Element> cit = columns.iterator();

		// A javascript element with neither pre-processing text nor column children adds no
		// derivative.
		if (StringUtil.notEmpty(preProcessing) || cit.hasNext()) {

			JavaScriptDerivative jds = new JavaScriptDerivative();

			while (cit.hasNext()) {
				Element colelem = cit.next();
				jds.addColumn(
					colelem.getAttributeValue("name"),
					DataType.getInstance(
						colelem.getAttributeValue("type")),
					colelem.getAttributeValue("script"));
			}

			jds.setPreProcessing(preProcessing);
			dds.addDerivative(jds);
		}
	}

	private
	void buildJoin(DataSourceManager dsMgr, DerivedDataSource dds, Element elem)
		throws DataException {

		IDataSource parent = getParent(dsMgr, elem);

		JoinDerivative jdv = new JoinDerivative(parent);
		Prefix prefix = Prefix.getInstance(elem.getAttributeValue(PREFIX));
		jdv.setPrefix(prefix);
		String zeroAction = elem.getAttributeValue(ZERO);

		// Absent zero and multiple attributes leave the JoinDerivative's own defaults in place.
		if (zeroAction != null) {
			jdv.setZeroAction(zeroAction);
		}

		String multipleAction = elem.getAttributeValue(MULTIPLE);

		if (multipleAction != null) {
			jdv.setMultipleAction(multipleAction);
		}

		List<Element> keys = elem.getChildren("key", NS_DATASOURCE);
		// Each key child adds one primary/secondary column pair, in document order.
		for (Element key : keys) {
			jdv.addJoin(
				key.getAttributeValue("primary"),
				key.getAttributeValue("secondary"));
		}

		jdv.setDiscardSet(buildDiscardSet(elem));
		dds.addDerivative(jdv);
	}

	public
	Element setDataSource(IDataSource ds) throws DataException {

		if (!(ds instanceof DerivedDataSource)) {
			throw new IllegalArgumentException("Not a DerivedDataSource");
		}

		DerivedDataSource dds = (DerivedDataSource)ds;

		Element elem = defineDataSource(dds);

		Element derivativeElem = new Element("derivative", NS_DATASOURCE);
		derivativeElem.setAttribute("parent", dds.getParent().getName());
		derivativeElem.setAttribute(PREFIX, dds.getPrefix().string());
		writeDiscardSet(derivativeElem, dds.getDiscardSet());
		DataSchema schema = dds.getSchema();
		int dcount = dds.getDerivativeCount();

		for (int dc = 0; dc < dcount; dc++) {

			Derivative derivative = dds.getDerivative(dc);
			Element dsub = getItem(schema, derivative);

			// A null item means getItem has no writer for this derivative class.
			if (dsub != null) {
				derivativeElem.addContent(dsub);
			}
		}

		elem.addContent(derivativeElem);

		return elem;
	}



/*
A null return is valid (the derivative type is not written out).
*/
	protected
	Element getItem(DataSchema baseSchema, Derivative derivative) {

		Element elem = null;

/*
This if/else/else-if structure could be done better with a
formalized listener (rather than knowing all the class types
here).  Just a thought.
*/
		if (derivative instanceof JavaScriptDerivative) {
			elem = getJavaScriptItem(derivative);
		}

		else if (derivative instanceof JoinDerivative) {
			elem = getJoinItem(derivative);
		}

		else if (derivative instanceof CrossJoinDerivative) {
			elem = getCrossJoinItem(derivative);
		}

		return elem;
	}

	private
	Element getCrossJoinItem(Derivative derivative) {

		CrossJoinDerivative cjd = (CrossJoinDerivative)derivative;
		Element elem = new Element("cross-join", NS_DATASOURCE);
		elem.setAttribute("parent", cjd.getSecondaryName());
		// The raw prefix string is written, so an empty prefix becomes prefix="", which
		// buildCrossJoin reads back through setPrefix as EMPTY_PREFIX.
		elem.setAttribute(PREFIX, cjd.getPrefix());
		writeDiscardSet(elem, cjd.getDiscardSet());
		return elem;
	}

	private
	Element getJoinItem(Derivative derivative) {

		JoinDerivative jds = (JoinDerivative)derivative;
		Element jdsub = new Element("join", NS_DATASOURCE);
		jdsub.setAttribute("parent", jds.getSecondaryName());
		jdsub.setAttribute(PREFIX, jds.getPrefix().string());
		jdsub.setAttribute(ZERO, jds.getZeroAction());
		jdsub.setAttribute(MULTIPLE, jds.getMultipleAction());
		writeDiscardSet(jdsub, jds.getDiscardSet());

		for (JoinDerivative.JoinInfo jinfo : jds.getJoins()) {
			Element keyElem = new Element("key", NS_DATASOURCE);
			keyElem.setAttribute("primary", jinfo.primary);
			keyElem.setAttribute("secondary", jinfo.secondary);
			jdsub.addContent(keyElem);
		}

		return jdsub;
	}

	private
	Element getJavaScriptItem(Derivative derivative) {

		JavaScriptDerivative jds = (JavaScriptDerivative)derivative;

		Element jdsub = new Element("javascript", NS_DATASOURCE);
		String preProcessing = jds.getPreProcessing();

		if (StringUtil.notEmpty(preProcessing)) {
			Element preElem =
				new Element("pre-processing", NS_DATASOURCE);
			// xml:space="preserve" marks the script text so its whitespace is kept.
			preElem.setAttribute(
				"space", "preserve", Namespace.XML_NAMESPACE);
			preElem.setText(preProcessing);
			jdsub.addContent(preElem);
		}

		int ccount = jds.getColumnCount();

		for (int cc = 0; cc < ccount; cc++) {

			Element colElem = new Element("column", NS_DATASOURCE);
			JavaScriptDerivative.Column acol = jds.getColumn(cc);
			colElem.setAttribute("name", acol.name);
			colElem.setAttribute("type", acol.type.getTypeName());
			colElem.setAttribute("script", acol.script);
			jdsub.addContent(colElem);
		}

		return jdsub;
	}



	protected
	Set<String> buildDiscardSet(Element parentElem) {

		// A HashSet collapses duplicate discard names, so writing back emits each name once.
		Set<String> discardSet = new HashSet<String>();
		List<Element> elems = parentElem.getChildren("discard", NS_DATASOURCE);

		for (Element elem : elems) {
			discardSet.add(elem.getAttributeValue("name"));
		}

		return discardSet;
	}

	protected
	void writeDiscardSet(Element parentElem, Set<String> discardSet) {

		// Elements follow the set's iteration order, which for a HashSet need not match the order
		// they were read in.
		Iterator<String> iter = discardSet.iterator();
		while (iter.hasNext()) {
			Element elem = new Element("discard", NS_DATASOURCE);
			elem.setAttribute("name", iter.next());
			parentElem.addContent(elem);
		}
	}

	/**
	 * Attribute names shared by the reading and writing paths, so both sides use the same keys.
	 */
	public static final String PREFIX = "prefix";
	public static final String ZERO = "zero";
	public static final String MULTIPLE = "multiple";
}
