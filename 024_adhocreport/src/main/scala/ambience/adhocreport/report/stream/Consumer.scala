package ambience.adhocreport.report.stream

import ambience.adhocreport.Model._
import ambience.adhocreport.Util.Id
import ambience.adhocreport.Util
import com.alvator.mongodb.BsonETL.put
import org.bson._
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.bson.{BsonDouble, BsonInt32, BsonString}

object Consumer {
  type SourceDocument = Document
  type ConsumerResult = Document
  type Seed = Document

  val WildCard = "*"
  val ElxDesc  = "ElxDesc"

  // ---------- ConsumerBuilderFn ----------

  object FunctionType {
    sealed abstract class ConsumerInit {
      def getName: String
    }
    /**
     * These getName strings are matched by name in ConsumerBuilder.mongoDBConsumerFn, so renaming
     * "Median" there or here splits the two.
     */
    case class Count()                                                     extends ConsumerInit { def getName = "Count" }
    case class TopN(sortField: Option[ReportField], order: Int, n: Int)    extends ConsumerInit { def getName = "TopN" }
    case class BottomN(sortField: Option[ReportField], order: Int, n: Int) extends ConsumerInit { def getName = "BottomN" }

    case class Sum()                                                       extends ConsumerInit { def getName = "Sum" }
    case class Min()                                                       extends ConsumerInit { def getName = "Min" }
    case class Max()                                                       extends ConsumerInit { def getName = "Max" }
    case class Average()                                                   extends ConsumerInit { def getName = "Average" }
    case class Median()                                                    extends ConsumerInit { def getName = "Median" }

    case class CountDistinct()                                             extends ConsumerInit { def getName = "CountDistinct" }
    case class TopNFrequent(sortField: Option[ReportField], n: Int)        extends ConsumerInit { def getName = "TopNFrequent" }
    case class BottomNFrequent(sortField: Option[ReportField], n: Int)     extends ConsumerInit { def getName = "BottomNFrequent" }
  }

  case class Field(value: String) extends AnyVal

  // Replaces the _id field with the original id field
  def handleId(fields: List[Field]) = fields map ( f =>  if (f.value == Id) Field(Util.OriginalId) else f )

  /**
   * True only for MIN_KEY and MAX_KEY, the BSON sentinel values that sort below or above every
   * other value.
   */
  def isSpecialSortValue(bv: BsonValue) = bv.getBsonType match {
    case BsonType.MIN_KEY | BsonType.MAX_KEY => true
    case _                                   => false
  }

  // --- Helper methods ---
  type FieldName = String

  /**
   * A missing field gives None, while a present non-numeric value gives Some(0.0), so callers
   * cannot tell text from zero.
   */
  def getValueAsDouble(doc:Document, field:FieldName) = doc get field map {
    case i:BsonNumber => i.doubleValue
    case _            => 0
  }

  /**
   * Writes the "value" key as a double, the same key getSeedValue reads.
   */
  def setSeedValueResult(seed: Seed, value: Double) = setFieldValue("value", value, seed)

  /**
   * A missing or non-numeric "value" both read as 0.0.
   */
  def getSeedValue(seed: Seed) = ( seed get "value" map {
    case i:BsonNumber => i.doubleValue
    case _            => 0
  }).getOrElse(0.0)

  def setFieldValue(field:FieldName, value:Double, d:Document) = setFieldValue(d, field, BsonDouble(value))
  def setFieldValue(field:FieldName, value:Int   , d:Document) = setFieldValue(d, field, BsonInt32(value))
  def setFieldValue(field:FieldName, value:String, d:Document) = setFieldValue(d, field, BsonString(value))
  /**
   * All the typed overloads funnel into this one BsonETL.put call.
   */
  def setFieldValue(d:Document, field:FieldName, value:BsonValue) = put(d, field, value)

}
