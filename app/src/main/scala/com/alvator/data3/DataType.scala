/*
 * Lists the kinds of data values as singleton objects of a sealed trait.
 */
package com.alvator.data3

/**
 * Sealed, so the compiler can warn when a match on DataType misses a case.
 */
sealed trait DataType

object DataType {
  object BOOLEAN extends DataType
  object BYTE_ARRAY extends DataType
  object DATE extends DataType
  object DECIMAL extends DataType
  object DOUBLE extends DataType
  object LONG extends DataType
  object STRING extends DataType
  object TIME extends DataType
  object TIMESTAMP extends DataType
  object UNKNOWN extends DataType
}
