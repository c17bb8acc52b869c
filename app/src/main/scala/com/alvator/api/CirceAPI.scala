package com.alvator.api

/** circe codecs derived for case classes wherever `CirceAPI._` is imported. */
object CirceAPI extends io.circe.generic.AutoDerivation
