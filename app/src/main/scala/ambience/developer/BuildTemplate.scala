/*
 * Builds a blank template from a BSON document by swapping each scalar value for an empty or zero
 * value of the same BSON type, recursing into nested documents so the field layout is kept.
 */
package ambience.developer
import org.bson.BsonValue
import org.mongodb.scala.bson._

object BuildTemplate {

  def run(doc: Document): Document =
    this.run(doc.toBsonDocument) match {
      case v: BsonDocument => Document(v)
      case v               => throw new RuntimeException(s"Build template unexpected: $v")
    }

  def run(bsonValue: BsonValue): BsonValue =
    bsonValue match {
      case _: BsonString     => BsonString("")
      case _: BsonInt32      => BsonInt32(0)
      case _: BsonInt64      => BsonInt64(0L)
      case _: BsonDouble     => BsonDouble(0.0)
      case _: BsonDecimal128 => BsonDecimal128(0L)
      // Object ids get a freshly generated id, not a fixed zero value.
      case _: BsonObjectId   => BsonObjectId()
      case _: BsonArray      => BsonArray.fromIterable(Nil)
      case _: BsonBoolean    => BsonBoolean(false)
      case _: BsonDateTime   => BsonDateTime(0L)
      case doc: BsonDocument =>
        Document(doc).map { case (k, v) => (k -> run(v)) }.toBsonDocument
      // Any type not matched above, such as null, passes through unchanged.
      case x => x
    }
}
