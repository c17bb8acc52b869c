package ambience.adhocreport.report.stream

import ambience.adhocreport.Model._
import ambience.adhocreport.Util.Id
import ambience.adhocreport.Util
import com.alvator.mongodb.BsonETL.put
import org.bson._
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.bson.{BsonDouble, BsonInt32, BsonString}
import org.bson.{BsonMaxKey, BsonMinKey}

/**
 * One producer of report rows: it reads the data records matching its `selector` and emits the rows
 * it stands for (the data rows themselves, or one header/footer row holding a function's value).
 * Every row it writes carries its row type, its group level and its sort level.
 */
trait Consumer {
  import Consumer._

  def cxt: Context
  def selector: Document
  def rowType: RowType.RowType

  /**
   * Readies a row: a data record or, for a function row, its selector. Header rows put the groups
   * below their level (and their sort fields) at the lowest value and footer rows at the highest, so
   * that sorted by group they stand before or after the rows of their group.
   */
  def setupDoc(doc: Document): Document = {
    val edge: Option[BsonValue] = rowType match {
      case RowType.Header | RowType.First | RowType.AllHeader => Some(new BsonMinKey())
      case RowType.Footer | RowType.AllFooter                 => Some(new BsonMaxKey())
      case _                                                  => None
    }
    val sortLevel = rowType match {
      case RowType.AllHeader => 0
      case RowType.AllFooter => 2
      case _                 => 1
    }
    val below = edge.toList.flatMap { e =>
      val lower = (cxt.groups.drop(cxt.level) ++ cxt.sortFields.drop(cxt.level)).map(f => f.value -> e)
      val wild  = doc.toList.collect { case (k, v) if v.isString && v.asString.getValue == WildCard => k -> e }
      lower ++ wild
    }
    (doc - "_id") ++ Document(below) ++
      Document("type" -> BsonString(rowType.id), "level" -> BsonInt32(cxt.level), "sortLevel" -> BsonInt32(sortLevel))
  }

  /** A data record as a row: its MongoDB id is left to the temporary collection. */
  def trimDocument(doc: Document): Document = doc - "_id"
}

object Consumer {
  type SourceDocument = Document
  type ConsumerResult = Document
  type Seed = Document

  val WildCard = "*"
  val ElxDesc  = "ElxDesc"

  // ---------- ConsumerBuilderFn ----------

  /** The name of a row's function, as written in its "fnType". */
  type FunctionType = String

  /**
   * Context of a consumer: its group level (0 for the whole report), the report's group fields and
   * their sort fields (in group order), the temporary collection and the measured fields.
   */
  final case class Context(level: Int, groups: List[Field], sortFields: List[Field], cltnName: String, fields: List[Field])

  /** Builds a consumer once its context is known. */
  trait SSC {
    def selector: Document
    def apply(cxt: Context): Consumer
  }
  type SC = SSC

  type ReportField = Field

  /** A function's value as the consumers accumulate it. */
  type Value = Double

  object FunctionType {
    def apply(name: String): FunctionType = name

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

  def setFieldValue(field:FieldName, value:Double): Document => Document = put(_, field, BsonDouble(value))
  def setFieldValue(field:FieldName, value:Int   ): Document => Document = put(_, field, BsonInt32(value))
  def setFieldValue(field:FieldName, value:String): Document => Document = put(_, field, BsonString(value))
  @scala.annotation.targetName("setFieldValueOfField")
  def setFieldValue(field:FieldName, value:Field ): Document => Document = put(_, field, BsonString(value.value))
  def setFieldValue(field:FieldName, value:Double, d:Document): Document = setFieldValue(d, field, BsonDouble(value))
  def setFieldValue(field:FieldName, value:Int   , d:Document): Document = setFieldValue(d, field, BsonInt32(value))
  def setFieldValue(field:FieldName, value:String, d:Document): Document = setFieldValue(d, field, BsonString(value))
  @scala.annotation.targetName("setFieldValueOfFieldIn")
  def setFieldValue(field:FieldName, value:Field , d:Document): Document = setFieldValue(d, field, BsonString(value.value))
  /**
   * All the typed overloads funnel into this one BsonETL.put call.
   */
  def setFieldValue(d:Document, field:FieldName, value:BsonValue): Document = put(d, field, value)

}
