/*
 * A schema entry ordered only by name through case-sensitive String.compareTo; its type and
 * attributes never affect ordering.
 */
package com.alvator.data

import com.alvator.data2.{DataAttributes, DataType}

class SchemaItem(
    val name: String, 
    val dataType: DataType, 
    val attrs: DataAttributes) 
extends Ordered[SchemaItem] {
  def compare(other: SchemaItem) = this.name.compareTo(other.name)
}
