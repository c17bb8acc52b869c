/*
 * An immutable record pairing a schema entry's name with its data type and attributes.
 */
package com.alvator.data3

final case class SchemaItem(name: String, dataType: DataType, attributes: DataAttributes)
