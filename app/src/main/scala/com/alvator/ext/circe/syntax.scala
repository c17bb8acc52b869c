package com.alvator.ext.circe

import io.circe.{Encoder, Json}

/** circe's encoding syntax with its automatic derivation of case class codecs, in one import. */
object syntax extends io.circe.generic.AutoDerivation {
  extension [A](value: A) def asJson(using encoder: Encoder[A]): Json = encoder(value)
}
