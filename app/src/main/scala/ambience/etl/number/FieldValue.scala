package ambience.etl.number

import ambience.bson.BsonETL
import ambience.etl.ETLRecord
import org.mongodb.scala.bson.BsonNumber

/** What a number step finds in a field: a number, null (or nothing), or a value of another type. */
sealed trait FieldValue

object FieldValue {
  final case class Number(value: BsonNumber) extends FieldValue
  case object Null extends FieldValue
  case object Illegal extends FieldValue

  def getBsonFieldValue(doc: ETLRecord, field: String): FieldValue =
    BsonETL.get(doc, field) match {
      case Some(n: BsonNumber)   => Number(n)
      case Some(v) if v.isNull   => Null
      case None                  => Null
      case Some(_)               => Illegal
    }
}
