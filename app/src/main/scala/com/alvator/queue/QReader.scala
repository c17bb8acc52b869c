/*
 * Abstracts reading in effect F, yielding an optional item, so reads may produce none.
 */
package com.alvator.queue

trait QReader[F[_]] {

  def read(): F[Option[QItem]]

}
