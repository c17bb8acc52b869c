/*
 * A closed set of attribute kinds, each a singleton object with no data of its own.
 */
package com.alvator.data3

/**
 * Because the trait is sealed, matches over DataAttribute can be checked for missing cases.
 */
sealed trait DataAttribute

object DataAttribute {
  object ColumnSecurity extends DataAttribute
  object Comments extends DataAttribute
  object Enumeration extends DataAttribute
  object ForeignKey extends DataAttribute
  object Format extends DataAttribute
  object Internal extends DataAttribute
  object Nullable extends DataAttribute
  object JoinableId extends DataAttribute
  object PrimaryKey extends DataAttribute
  object Range extends DataAttribute
  object RegExp extends DataAttribute
  object RenderHints extends DataAttribute
  object RowSecurity extends DataAttribute
}
