/*
 * Plain record pairing an attribute name and DataType with an untyped value.
 */
package com.alvator.data3

final case class GroupAttribute(name: String, dataType: DataType, value: AnyRef)
