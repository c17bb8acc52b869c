package com.alvator.arch

import scala.language.implicitConversions

import monix.reactive.Observable

/** Lets an array of bytes be passed where a stream of chunks is wanted, as one chunk. */
object BytesToObservable {
  implicit def bytesToObservable(bytes: Array[Byte]): Observable[Array[Byte]] = Observable.now(bytes)
}
