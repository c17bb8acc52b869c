/*
 * Holds a group's integer level, its name and its attributes keyed by string.
 */
package com.alvator.data3

import scala.collection._

final case class DataGroup (level: Int, name: String, attributes: immutable.Map[String, GroupAttribute]) {
}
