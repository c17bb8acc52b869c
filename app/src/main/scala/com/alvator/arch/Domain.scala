package com.alvator.arch

/**
 * The security domain a subject signed in to.
 */
final case class Domain(value: String) {
  override def toString: String = value
}
