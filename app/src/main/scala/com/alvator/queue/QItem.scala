/*
 * Pairs a queue item's identifier with its circe Json payload as one immutable value.
 */
package com.alvator.queue

import io.circe.Json

final case class QItem(id: QItemId, json: Json)
