/*
 * Wraps an immutable list of DataAttribute values in one case class.
 */
package com.alvator.data3

import scala.collection._

final case class DataAttributes (values: immutable.List[DataAttribute]) {
}
