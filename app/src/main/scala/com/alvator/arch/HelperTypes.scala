package com.alvator.arch

object HelperTypes {
  /** An Either used right-biased (map/flatMap over its Right), which Scala's Either already is; kept for the callers' imports. */
  implicit class RightBiasEither[L, R](val either: Either[L, R]) extends AnyVal
}
