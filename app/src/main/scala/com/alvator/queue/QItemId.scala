/*
 * Wraps a String identifier in a value class, keeping it distinct from other strings.
 */
package com.alvator.queue

final case class QItemId(value: String) extends AnyVal
