/*
 * Converts document ids between BSON values and strings, with one handler for plain string ids and
 * one for ObjectId ids; each stringToId reverses its own idToString.
 */
package com.alvator.mongodb

import org.bson.{BsonObjectId, BsonString, BsonValue}
import org.bson.types.ObjectId

trait IdHandler {
  def idToString(bson: BsonValue): String
  def stringToId(id: String): BsonValue
}

object IdHandler {
  object StringId extends IdHandler {
    def idToString(bson: BsonValue): String = bson.asString().getValue
    def stringToId(id: String): BsonValue = new BsonString(id)
  }
  object ObjectId extends IdHandler {
    /**
     * Renders the id as hex. The value must already be an ObjectId, and stringToId accepts only a
     * valid ObjectId hex string.
     */
    def idToString(bson: BsonValue): String = bson.asObjectId().getValue.toHexString
    def stringToId(id: String): BsonValue = new BsonObjectId(new ObjectId(id))
  }
}
