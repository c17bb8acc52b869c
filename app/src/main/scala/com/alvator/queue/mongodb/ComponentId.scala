/*
 * Wraps a String as a value class, typed separately from CollectionName and QItemId.
 */
package com.alvator.queue.mongodb

final case class ComponentId(value: String) extends AnyVal
