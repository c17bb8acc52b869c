/*
 * Abstracts writing in effect F, taking a Json payload and yielding a QItemId.
 */
package com.alvator.queue

import io.circe.Json

trait QWriter[F[_]] {

  def write(json: Json): F[QItemId]

}
