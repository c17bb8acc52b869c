package com.alvator.arch

/**
 * A reply read whole: status code, body bytes (empty when there is none) and headers.
 */
final case class HttpClientResponse(code: Int, content: Array[Byte], headers: Map[String, String])
