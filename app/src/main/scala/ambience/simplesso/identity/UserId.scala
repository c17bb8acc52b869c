/*
 * Wraps a BSON object id; hex gives its hexadecimal string form.
 */
package ambience.simplesso.identity

import org.mongodb.scala.bson.BsonObjectId

final case class UserId(value: BsonObjectId) {
  def hex: String = value.getValue.toHexString
}
