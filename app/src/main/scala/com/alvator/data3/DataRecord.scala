/*
 * Pairs a DataSchema with an immutable vector of untyped AnyRef data values.
 */
package com.alvator.data3

import scala.collection._

final case class DataRecord (schema: DataSchema, data: immutable.Vector[AnyRef]) {
}
