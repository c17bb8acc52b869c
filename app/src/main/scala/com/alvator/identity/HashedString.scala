/*
 * Value class wrapping a hash string; toString yields the raw value.
 */
package com.alvator.identity

final case class HashedString(value: String) extends AnyVal {
  override def toString: String = value }
