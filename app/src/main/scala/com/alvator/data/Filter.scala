/*
 * Record predicates over a DataSchema: stackable traits invert a filter or turn its exceptions
 * into rejection, and immutable AND/OR composites combine child filters, with + returning a new
 * composite that holds the added filter first.
 */
package com.alvator.data

import com.alvator.data2.{DataRecord, DataSchema}

trait Filter {
	def name:String
	def ftype:String
	def value:String
	def accept(r:DataRecord):Boolean
	def schema:DataSchema
	/**
	 * Resolves the column type through the schema by column name and pairs it with the value
	 * string.
	 */
	def asValue = Value(value, schema.getColumnType(schema.getColumnIndex(name)))
}

trait NegationFilter extends Filter {
	abstract override def ftype = "Not " ++ super.ftype
	abstract override def accept(r:DataRecord) = !(super.accept(r))
}

trait PassFilter extends Filter {
	// Any exception raised while evaluating the filter counts as a rejection
	abstract override def accept(r:DataRecord) =
		try {
			super.accept(r)
		} catch {
			case x:Exception => {
				false
			}
}

}

trait CompositeFilter extends Filter {
	/**
	 * Composites have no single value, so both value and asValue throw.
	 */
	def value:String = throw new java.lang.UnsupportedOperationException
	def +(f:Filter):CompositeFilter
}

class AndFilter(val schema:DataSchema, fs:List[Filter]) extends CompositeFilter {
	val name = "AND"
	val ftype = "AND"
	def +(f:Filter):CompositeFilter = new AndFilter(schema, f :: fs)
	/**
	 * With an empty list, forall accepts every record.
	 */
	def accept(r:DataRecord) = fs.forall(_.accept(r))
}

class OrFilter(val schema:DataSchema, fs:List[Filter]) extends CompositeFilter {
	val name = "OR"
	val ftype = "OR"
	def +(f:Filter):CompositeFilter = new OrFilter(schema, f :: fs)
	/**
	 * With an empty list, exists accepts no record.
	 */
	def accept(r:DataRecord) = fs.exists(_.accept(r))
}
