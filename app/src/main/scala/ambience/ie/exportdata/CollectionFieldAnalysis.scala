/*
 * Infers a schema for a collection by folding every BSON value of each field into a small
 * per-field state machine that records its type and, up to a limit, its distinct values. The class
 * walks each document, flattens nested keys with dots, and replaces each key's measure with the
 * one returned by its add. The measure moves from NullLots to a typed choices set, then to a Lots
 * variant once the set grows past maxUnique, and to LotsUnknown when a value of another type
 * appears. Calling results sorts the keys and turns each measure into a Field, with choices where
 * a value list is still held.
 */
package ambience.ie.exportdata

import scala.jdk.CollectionConverters.*

import io.circe.Json
import org.mongodb.scala.bson.{BsonDocument, BsonValue}

import com.alvator.arch.LoggingHelper2
import com.alvator.coredata.Data
import com.alvator.coredata.Data._

object CollectionFieldAnalysis {
  // Tracks the data type of a field and, while few enough distinct values are seen, the values themselves
  sealed trait Measure {
    def dataType : Type
    def add(unique: Int, bv: BsonValue) : Measure
    def choices  : Option[List[Json]]
  }

  case object BooleanChoices extends Measure {
     val dataType: Type = BooleanType

     def add(unique: Int, bv: BsonValue) : Measure =
       if (bv.isNull)
         this
       else {
         val newType = Data.fromBsonName(bv.getBsonType.name)
         if (newType == dataType) this else LotsUnknown
       }

     /**
      * Both booleans are listed whatever values were actually seen.
      */
     def choices: Option[List[Json]] = Some(List(Json.fromBoolean(false), Json.fromBoolean(true)))
  }

  final case class StringChoices(set: Set[String]) extends Measure {
    val dataType: Type = StringType

    def add(unique: Int, bv: BsonValue) : Measure = {
      if (bv.isNull)
        this
      else if (bv.isString) {
        val newSet     = set + bv.asString.getValue
        val newSetSize = newSet.size
        // With unique = 2 and set {"a","b"}, adding "a" keeps StringChoices, while adding "c"
        // gives size 3 > 2 and switches to LotsString.
        if (newSetSize > unique) LotsString else StringChoices(newSet)
      }
      else LotsUnknown
    }

    def choices: Option[List[Json]] = Some(set.toList.sorted.map(Json.fromString))
  }

  final case class YMDChoices(set: Set[String]) extends Measure {
     val dataType: Type = IsoLocalDateType

     def add(unique: Int, bv: BsonValue) : Measure = {
       if (bv.isNull)
         this
       else if (bv.isString) {
         val s          = bv.asString.getValue
         val newSet     = set + bv.asString.getValue
         val newSetSize = newSet.size
         // A non-date string demotes the measure to strings but keeps the dates gathered so far,
         // e.g. {"2024-01-01"} plus "abc" becomes StringChoices({"2024-01-01","abc"}).
         if (isYMD(s)) {
           if (newSetSize > unique) YMDLots else YMDChoices(newSet) 
         }
         else {
           if (newSetSize > unique) LotsString else StringChoices(newSet)
         }
       }
       else LotsUnknown
     }

     def choices: Option[List[Json]] = Some(set.toList.sorted.map(Json.fromString))
  }

  case object YMDLots extends Measure {
     val dataType: Type = IsoLocalDateType

     def add(unique: Int, bv: BsonValue) : Measure = {
       if (bv.isNull)
         this
       else if (bv.isString)
         // Once in the many-values state the set is gone, so a non-date string can only fall back
         // to Lots(StringType).
         if (isYMD(bv.asString.getValue)) this else Lots(StringType)
       else LotsUnknown
     }

     def choices: Option[List[Json]] = None
  }

  final case class HMSChoices(set: Set[String]) extends Measure {
     val dataType: Type = IsoLocalTimeType

     def add(unique: Int, bv: BsonValue) : Measure = {
       if (bv.isNull)
         this
       else if (bv.isString) {
         val s          = bv.asString.getValue
         val newSet     = set + bv.asString.getValue
         val newSetSize = newSet.size
         if (isHMS(s)) {
           if (newSetSize > unique) HMSLots else HMSChoices(newSet) 
         }
         else {
           if (newSetSize > unique) LotsString else StringChoices(newSet)
         }
       }
       else LotsUnknown
     }

     def choices: Option[List[Json]] = Some(set.toList.sorted.map(Json.fromString))
  }

  case object HMSLots extends Measure {
     val dataType: Type = IsoLocalTimeType

     def add(unique: Int, bv: BsonValue) : Measure = {
       if (bv.isNull)
         this
       else if (bv.isString)
         if (isHMS(bv.asString.getValue)) this else Lots(StringType)
       else LotsUnknown
     }

     def choices: Option[List[Json]] = None
  }

  final case class Int32Choices(set: Set[Int]) extends Measure {
    val dataType: Type = Int32Type

    def add(unique: Int, bv: BsonValue) : Measure = {
      if (bv.isNull)
        this
      else if (bv.isInt32) {
        val newSet     = set + bv.asInt32.getValue
        val newSetSize = newSet.size
        if (newSetSize > unique) LotsInt32 else Int32Choices(newSet)
      }
      else LotsUnknown
    }

    def choices: Option[List[Json]] = Some(set.toList.sorted.map(Json.fromInt))
  }

  final case class Int64Choices(set: Set[Long]) extends Measure {
    val dataType: Type = Int64Type

    def add(unique: Int, bv: BsonValue) : Measure = {
      if (bv.isNull)
        this
      else if (bv.isInt64) {
        val newSet     = set + bv.asInt64.getValue
        val newSetSize = newSet.size
        if (newSetSize > unique) LotsInt64 else Int64Choices(newSet)
      }
      else LotsUnknown
    }

    def choices: Option[List[Json]] = Some(set.toList.sorted.map(Json.fromLong))
  }

  // Too many distinct values to list; only the type is kept
  final case class Lots(dataType: Type) extends Measure {
    /**
     * The type is derived from the BSON type name, and any value whose type differs from the one
     * held turns the field into LotsUnknown.
     */
    def add(unique: Int, bv: BsonValue) : Measure =
      if (bv.isNull)
        this
      else {
        val newType = Data.fromBsonName(bv.getBsonType.name)
        if (newType == dataType) this else LotsUnknown
      }

    def choices  : Option[List[Json]] = None
  }

  // Only nulls seen so far; the field's first non-null value starts its measure
  case object NullLots extends Measure {
    val dataType: Type = Data.Unknown
    /**
     * Leading nulls are ignored, so a field whose first non-null value is a string is measured as
     * if that value came first.
     */
    def add(unique: Int, bv: BsonValue) : Measure = if (bv.isNull) this else newMeasure(bv)
    def choices  : Option[List[Json]] = None
  }

  val LotsUnknown = Lots(Data.Unknown)
  val LotsString  = Lots(Data.StringType)
  val LotsInt32   = Lots(Data.Int32Type)
  val LotsInt64   = Lots(Data.Int64Type)

  /**
   * Used through pattern matching, which requires the whole string to match, so "2024-05-31"
   * matches while "2024-5-31" or "2024-05-31T00" does not.
   */
  val YYYYMMDD = "([1-2][0-9][0-9][0-9])-([0-1][0-9])-([0-3][0-9])".r
  /**
   * The trailing [.0-9]* accepts an optional fraction, e.g. "12:30:45.123" matches.
   */
  val HHMMSS   = "([0-2][0-9])\\:([0-5][0-9])\\:([0-5][0-9])[.0-9]*".r

  def isYMD(s: String): Boolean = s match {
    case YYYYMMDD(y,m,d) => true
    case _               => false
  }

  def isHMS(s: String): Boolean = s match {
    case HHMMSS(h,m,s) => true
    case _             => false
  }

  /**
   * Dates are tested before times; both regexes need at least ten or eight characters in different
   * shapes, so a string matches at most one. Types other than string, int32, int64 and boolean
   * start directly in Lots and never list values.
   */
  private def newMeasure(value: BsonValue): Measure = {
    val dataType = Data.fromBsonName(value.getBsonType.name)
    if (value.isNull)
      NullLots
    else if (dataType == StringType) {
      val s = value.asString.getValue
      if (isYMD(s)) {
        YMDChoices(Set(s))
      }
      else if (isHMS(s)) {
        HMSChoices(Set(s))
      }
      else
        StringChoices(Set(s))
    }
    else if (dataType == Int32Type)
      Int32Choices(Set(value.asInt32.getValue))
    else if (dataType == Int64Type)
      Int64Choices(Set(value.asInt64.getValue))
    else if (dataType == BooleanType)
      BooleanChoices
    else
      Lots(dataType)
  }
}

import CollectionFieldAnalysis.*

/**
 * maxUnique is passed to each measure's add as the largest set size still kept as choices.
 */
class CollectionFieldAnalysis(maxUnique: Int) extends LoggingHelper2 {
  // keyed by field path, nested documents joined with "."
  private val measures : scala.collection.mutable.HashMap[String, Measure] = scala.collection.mutable.HashMap()

  /**
   * Returns the analysis itself so calls can be chained over many documents before results is
   * read.
   */
  def add(doc: BsonDocument): CollectionFieldAnalysis = {
    add("", doc)
    this
  }

  def results(): Schema = {
    // Sorting by path gives a stable field order independent of the hash map's iteration order.
    val fields = measures.toList.sortBy(_._1).map { case (k, v) =>
      val choices = v.choices.map(Choices(_))
      Field(k, v.dataType, FieldProperties(choices)) 
    }
    Schema(fields)
  }

  private def add(prefix: String, doc: BsonDocument): Unit = {
    doc.entrySet().asScala.foreach { entry =>
      val key = prefix + entry.getKey
      val value = entry.getValue
      // Sub-documents get no entry of their own; only their leaves are measured, e.g. {a:{b:1}}
      // records the key "a.b".
      if (value.isDocument) {
        add(key + ".", value.asDocument())
      }
      else {
        // A key seen for the first time gets its measure from newMeasure with a one-element set;
        // later values go through that measure's add, which may return a different measure.
        measures.get(key) match {
          case Some(measure) => measures.put(key, measure.add(maxUnique, value))
          case None          => measures.put(key, newMeasure(value))
        }
      }
    }
  }
}
