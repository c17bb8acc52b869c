package com.alvator.data2.datasource.derivative;

import com.alvator.arch.StringUtil;
import com.alvator.data2.ArgumentMap;
import com.alvator.data2.DataSchema;
import com.alvator.data2.DataType;
import com.alvator.data2.IDataSource;
import com.alvator.data2.PushContext;
import com.alvator.data2.SchemaBuilder;

import java.util.Collections;
import java.util.Set;

/**
	<p>
	This mechanism is designed to bring in a disjoint data set
	and make each one of its rows a member of each one of the
	rows in the primary data source.
	With an eye towards not polluting the primary schema, this
	derivative will allow the user to specify the prefix for the
	columns that it brings in.  If the secondary data set has
	columns total and half_total and the prefix is "stats.", then
	the added columns are stats.total and stats.half_total; with
	an empty prefix, they keep their original names.
	</p>
*/
public final
class CrossJoinDerivative implements Derivative {



	/**
	 * The secondary schema is read once here; later changes to the source's schema are not seen.
	 */
	public
	CrossJoinDerivative(IDataSource secondarySource) {
		m_SecondarySource = secondarySource;
		m_SecondarySchema = m_SecondarySource.getSchema();
		m_OutputSchema = m_SecondarySchema;
	}

	public
	DerivativeContext init(PushContext context) {
		return new CrossJoinDerivativeContext(this);
	}

	public
	void getParameters(ArgumentMap args) {
		args.addParameters(m_SecondarySource.getParameters());
	}

/**
	Add a set of columns whose contents should be discarded;
	their columns should not be part of the output produced by
	this object, and they should be removed from the schema.
*/
	public
	void setDiscardSet(Set<String> discardSet) {

		// The set is kept as given and the output schema is rebuilt from the full secondary schema
		// each time.
		m_DiscardSet = discardSet;

		SchemaBuilder sb = new SchemaBuilder(m_SecondarySchema);
		sb.discard(m_DiscardSet);
		m_OutputSchema = sb.getSchema();
	}

	public
	Set<String> getDiscardSet() {
		return m_DiscardSet;
	}

/**
	Set the prefix that will be used on each of the secondary column
	names.  Note that if the prefix is null or empty, it will be
	set to EMPTY_PREFIX, so getColumnName() can test it by identity.
*/
	public
	void setPrefix(String prefix) {
		if (StringUtil.isEmpty(prefix)) {
			m_Prefix = EMPTY_PREFIX;
		} else {
			m_Prefix = prefix;
		}
	}

	public
	String getPrefix() {
		return m_Prefix;
	}

/**
	get the name of the secondary schema source
*/
	public
	String getSecondaryName() {
		return m_SecondarySource.getName();
	}


/*=== Derivative interface (see Derivative class for comments)
*/
	public
	int getColumnCount() {
		return m_OutputSchema.getColumnCount();
	}

	public
	String getColumnName(int cpos) {

		String result = m_OutputSchema.getColumnName(cpos);

		// Identity comparison works because setPrefix stores the EMPTY_PREFIX constant for every
		// null or empty input.
		if (m_Prefix == EMPTY_PREFIX) {
			return result;
		}

		return m_Prefix + m_OutputSchema.getColumnName(cpos);
	}

	public
	DataType getColumnType(int cpos) {
		return m_OutputSchema.getColumnType(cpos);
	}

	public static final String EMPTY_PREFIX = "";
	protected final IDataSource m_SecondarySource;
	protected final DataSchema m_SecondarySchema;
	protected DataSchema m_OutputSchema;
	protected String m_Prefix = EMPTY_PREFIX;
	protected Set<String> m_DiscardSet = Collections.emptySet();
}
