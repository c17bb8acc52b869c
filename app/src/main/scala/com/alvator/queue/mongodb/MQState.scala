/*
 * State values kept in each queue document's state field.
 */
package com.alvator.queue.mongodb

import org.mongodb.scala.bson.BsonString

object MQState {
  val Added = BsonString("Added")
  val Seen  = BsonString("Seen")
}
