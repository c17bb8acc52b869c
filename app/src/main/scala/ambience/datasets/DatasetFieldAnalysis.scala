/*
 * Infers a field-level schema from a series of BSON documents: each document is walked with nested
 * documents flattened into dotted keys, and every non-null leaf value is folded into a Measure
 * stored for its key. A Measure is immutable and starts from the first value seen, holding that
 * value as a set of choices. Each later value either grows the set, moves to a broader variant, or
 * drops to a type-only Lots summary once distinct values exceed maxUnique, a string is too long,
 * or the value's type conflicts. Callers may add documents in any order and call results whenever
 * needed; all state lives in one mutable map owned by the instance.
 */
package ambience
package datasets

import com.alvator.arch.{Elixir, LoggingHelper2}
import com.alvator.coredata.Data

import io.circe.Json

import org.bson.{BsonDocument, BsonValue}

import scala.jdk.CollectionConverters._

object DatasetFieldAnalysis {
  // Running summary of the values seen for one field: a small set of choices, or just a type once there are too many
  sealed trait Measure {
    def dataType: Data.Type
    def add(unique: Int, bv: BsonValue): Measure
    def choices: Option[List[Json]]
  }

  final case class StringChoices(set: Set[String]) extends Measure {
    val dataType: Data.Type = Data.StringType
    /**
     * Null leaves the measure unchanged. A string longer than MaxEnumerableStringLength, or one
     * that pushes the set past unique, gives LotsString, and any other type gives LotsUnknown.
     * With unique = 2 and set {"a","b"}, adding "a" keeps size 2, but adding "c" makes size 3 > 2,
     * so LotsString.
     */
    def add(unique: Int, bv: BsonValue): Measure = {
      if (bv.isNull) this
      else if (bv.isString) {
        val newString = bv.asString.getValue
        if (newString.length > MaxEnumerableStringLength) LotsString
        else {
          val newSet = set + newString
          val newSetSize = newSet.size
          if (newSetSize > unique) LotsString
          else StringChoices(newSet)
        }
      } else LotsUnknown
    }
    def choices: Option[List[Json]] = Some(set.toList.sorted.map(Json.fromString))
  }

  /**
   * Lazy, so the module lookup happens on first use rather than when the object is initialised.
   */
  lazy val MaxEnumerableStringLength: Int = Elixir.get[DatasetsModule].MaxStringLength

  /**
   * Scala regex extractors must match the whole string, so any extra text before or after the
   * pattern fails isYMD. Month and day are checked only by their leading digit.
   */
  val YYYYMMDD = """([1-2][0-9][0-9][0-9])-([0-1][0-9])-([0-3][0-9])""".r

  def isYMD(s: String): Boolean = s match {
    case YYYYMMDD(y, m, d) => true
    case _ => false
  }

  final case class YMDChoices(set: Set[String]) extends Measure {
    val dataType: Data.Type = Data.IsoLocalDateType
    /**
     * A string not matching the date pattern is still added, and the measure becomes StringChoices
     * (or LotsString past unique), so the earlier date strings survive as plain string choices.
     */
    def add(unique: Int, bv: BsonValue): Measure = {
      if (bv.isNull) this
      else if (bv.isString) {
        val s = bv.asString.getValue
        val newSet = set + bv.asString.getValue
        val newSetSize = newSet.size
        if (isYMD(s)) {
          if (newSetSize > unique) YMDLots
          else YMDChoices(newSet)
        } else {
          if (newSetSize > unique) LotsString
          else StringChoices(newSet)
        }
      }
      else LotsUnknown
    }
    def choices: Option[List[Json]] = Some(set.toList.sorted.map(Json.fromString))
  }

  case object YMDLots extends Measure {
    val dataType: Data.Type = Data.IsoLocalDateType
    /**
     * Past the choice limit only the format is checked: non-matching strings degrade to a plain
     * string Lots.
     */
    def add(unique: Int, bv: BsonValue): Measure = {
      if (bv.isNull) this
      else if (bv.isString) {
        if (isYMD(bv.asString.getValue)) this else Lots(Data.StringType)
      }
      else LotsUnknown
    }
    def choices: Option[List[Json]] = None
  }

  /**
   * The trailing [.0-9]* lets fractional seconds through.
   */
  val HHMMSS = """([0-2][0-9])\:([0-5][0-9])\:([0-5][0-9])[.0-9]*""".r

  def isHMS(s: String): Boolean = s match {
    case HHMMSS(h, m, sec) => true
    case _ => false
  }

  final case class HMSChoices(set: Set[String]) extends Measure {
    val dataType: Data.Type = Data.IsoLocalTimeType
    def add(unique: Int, bv: BsonValue): Measure = {
      if (bv.isNull) this
      else if (bv.isString) {
        val s = bv.asString.getValue
        val newSet = set + bv.asString.getValue
        val newSetSize = newSet.size
        if (isHMS(s)) {
          if (newSetSize > unique) HMSLots
          else HMSChoices(newSet)
        } else {
          if (newSetSize > unique) LotsString
          else StringChoices(newSet)
        }
      }
      else LotsUnknown
    }
    def choices: Option[List[Json]] = Some(set.toList.sorted.map(Json.fromString))
  }

  case object HMSLots extends Measure {
    val dataType: Data.Type = Data.IsoLocalTimeType
    def add(unique: Int, bv: BsonValue): Measure = {
      if (bv.isNull) this
      else if (bv.isString) {
        if (isHMS(bv.asString.getValue)) this else Lots(Data.StringType)
      }
      else LotsUnknown
    }
    def choices: Option[List[Json]] = None
  }

  /**
   * Shared instances returned by the transitions, so equal Lots values are reused.
   */
  val LotsUnknown = Lots(Data.Unknown)
  val LotsString = Lots(Data.StringType)

  final case class Int32Choices(set: Set[Int]) extends Measure {
    val dataType: Data.Type = Data.Int32Type
    def add(unique: Int, bv: BsonValue): Measure = {
      if (bv.isNull) this
      else if (bv.isInt32) {
        val newSet = set + bv.asInt32.getValue
        val newSetSize = newSet.size
        if (newSetSize > unique) LotsInt32
        else Int32Choices(newSet)
      }
      else LotsUnknown
    }
    def choices: Option[List[Json]] = Some(set.toList.sorted.map(Json.fromInt))
  }

  final case class Int64Choices(set: Set[Long]) extends Measure {
    val dataType: Data.Type = Data.Int64Type
    def add(unique: Int, bv: BsonValue): Measure = {
      if (bv.isNull) this
      else if (bv.isInt64) {
        val newSet = set + bv.asInt64.getValue
        val newSetSize = newSet.size
        if (newSetSize > unique) LotsInt64
        else Int64Choices(newSet)
      }
      else LotsUnknown
    }
    def choices: Option[List[Json]] = Some(set.toList.sorted.map(Json.fromLong))
  }

  val LotsInt32 = Lots(Data.Int32Type)
  val LotsInt64 = Lots(Data.Int64Type)

  /**
   * Keeps no set, so its choices are both booleans, whichever values were actually seen.
   */
  case object BooleanChoices extends Measure {
    val dataType: Data.Type = Data.BooleanType
    def add(unique: Int, bv: BsonValue): Measure = {
      if (bv.isNull) this
      else {
        val newType = Data.fromBsonName(bv.getBsonType.name)
        if (newType == dataType) this else LotsUnknown
      }
    }
    def choices: Option[List[Json]] = Some(List(Json.fromBoolean(false), Json.fromBoolean(true)))
  }

  final case class Lots(dataType: Data.Type) extends Measure {
    /**
     * Types are compared by BSON type name via Data.fromBsonName. For LotsUnknown every outcome is
     * an equal Lots(Data.Unknown), so that state never changes again.
     */
    def add(unique: Int, bv: BsonValue): Measure = {
      if (bv.isNull) this
      else {
        val newType = Data.fromBsonName(bv.getBsonType.name)
        if (newType == dataType) this else LotsUnknown
      }
    }
    def choices: Option[List[Json]] = None
  }
}

/**
 * maxUnique bounds the distinct choices kept per field. ignore holds full dotted keys; ignoring a
 * document's key also skips everything nested under it.
 */
class DatasetFieldAnalysis(maxUnique: Int, ignore: Set[String] = Set.empty) extends LoggingHelper2 {
  import DatasetFieldAnalysis._
  import Data.{Field, FieldProperties, Schema}

  private val measures = collection.mutable.HashMap[String, Measure]()

  def add(doc: BsonDocument): DatasetFieldAnalysis = {
    add("", doc)
    this
  }

  def results(): Schema = {
    // Sorting by key makes field order independent of document and hash-map order. Lots measures
    // report no choices, so their fields carry None.
    val fields = measures.toList.sortBy(_._1).map { case (k, v) =>
      val choices = v.choices.map(Data.Choices(_))
      Field(k, v.dataType, FieldProperties(choices))
    }
    Schema(fields)
  }

  /**
   * The first non-null value picks the starting variant. Strings are tested for the date pattern
   * before the time pattern.
   */
  private def newMeasure(value: BsonValue): Measure = {
    Data.fromBsonName(value.getBsonType.name) match {
      case Data.StringType =>
        val s = value.asString.getValue
        if (isYMD(s))
          YMDChoices(Set(s))
        else if (isHMS(s))
          HMSChoices(Set(s))
        else
          StringChoices(Set(s))
      case Data.Int32Type =>
        Int32Choices(Set(value.asInt32.getValue))
      case Data.Int64Type =>
        Int64Choices(Set(value.asInt64.getValue))
      case Data.BooleanType => BooleanChoices
      case otherwise => Lots(otherwise)
    }
  }

  // Nested documents are flattened into dotted keys
  private def add(prefix: String, doc: BsonDocument): Unit = doc.entrySet.asScala.foreach { entry =>
    // For {a: {b: 1}} the inner call receives prefix "a.", giving key "a.b".
    val key = prefix + entry.getKey
    if (!ignore.contains(key)) {
      val value = entry.getValue
      // Nulls never create a measure, so a key seen only with null values is absent from results.
      if (!value.isNull) {
        if (value.isDocument) {
          // The subdocument itself gets no measure of its own, only its leaves do.
          add(key + ".", value.asDocument)
        } else {
          measures.get(key) match {
            case Some(measure) =>
              // Measures are immutable, so the returned measure must be stored back in place of
              // the old one.
              measures.put(key, measure.add(maxUnique, value))
            case None =>
              measures.put(key, newMeasure(value))
          }
        }
      }
    }
  }
}
