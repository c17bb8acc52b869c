/*
 * Holds an ordered, immutable vector of SchemaItem entries as one case class.
 */
package com.alvator.data3

import scala.collection._

final case class DataSchema (items : immutable.Vector[SchemaItem]) {
}
