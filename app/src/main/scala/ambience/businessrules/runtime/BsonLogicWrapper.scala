/*
 * Maps fields of a BSON document into the logic engine's value types so rule logic can read them.
 * Only scalar BSON values are converted.
 */
package ambience.businessrules.runtime

import com.alvator.mongodb.BsonETL
import org.bson._
import org.mongodb.scala.bson.collection.immutable.Document

final case class BsonLogicWrapper(doc: Document) extends LogicEngine.LogicWrapper {
  import LogicEngine._

  def field(name: String): Option[Value] = {
    BsonETL.get(doc, name) flatMap {
      case b: BsonNull      => Some(NullValue)
      case b: BsonBoolean   => Some(BooleanValue(b.getValue))
      // 32-bit integers are widened so both integer widths arrive as the same LongValue.
      case n: BsonInt32     => Some(LongValue(n.getValue.toLong))
      case n: BsonInt64     => Some(LongValue(n.getValue))
      case n: BsonDouble    => Some(DoubleValue(n.getValue))
      case n: BsonDecimal128 => Some(DoubleValue(n.getValue.doubleValue()))
      case s: BsonString    => Some(StringValue(s.getValue))
      // Arrays, subdocuments, dates and other types give None, the same result as a field that is
      // not found.
      case _ => None
    }
  }
}
