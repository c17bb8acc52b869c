/*
 * Wraps a String as a value class, so it cannot be confused with other strings.
 */
package com.alvator.queue.mongodb

final case class CollectionName(value: String) extends AnyVal
