/*
 * Sorts column data types into broad classes (numeric, boolean, chronological, collection, other)
 * and gives some classes extra summary measures over a column's BSON values. `classify` maps a
 * column's declared field type to a `TypeClass`. That class's `additional` returns a
 * `ValidationSet` transformer built by wrapping each measure with `Measures.fn` and chaining them
 * with `andThen`. Collection and other classes pass the set through unchanged. Each measure
 * computes its string result inside `Try` and reads only the BSON kinds it understands.
 */
package ambience.dataExplorer.validate

import ambience.dataExplorer.DataColumn.ValidColumn
import ambience.dataExplorer.DataColumnValidations.ValidationSet
import ambience.dataExplorer.validate.Measures.{Measure, fn}
import com.alvator.arch.LoggingHelper2
import com.alvator.coredata.Data._
import org.bson.{BsonDateTime, BsonNumber, BsonTimestamp}

import scala.util.Try

object TypeUtils extends LoggingHelper2 {

  /**
   * Each class adds work to a `ValidationSet` through `additional`; the default returns
   * `identity`, which `Other` relies on.
   */
  sealed trait TypeClass extends Product {
    type fn = ValidationSet => ValidationSet
    val identity: fn = (si) => si
    def additional(validColumn: ValidColumn): fn = identity
  }

  case object Numeric extends TypeClass {
    case class Max(vc: ValidColumn) extends Measure {
      val name = "Largest Value"

      // an empty column yields 0.0
      override def calculate(): Try[String] = Try(vc.values.collect {
        // Only `BsonNumber` values are kept and compared as Double, so strings, nulls and other
        // BSON kinds in the column are skipped.
        case number: BsonNumber => number.doubleValue()
      }.reduceOption((max, number) => if (number > max) number else max).getOrElse(0.0).toString)
    }
    final case class Min(vc: ValidColumn) extends Measure {
      val name = "Smallest Value"

      // an empty column yields 0.0
      override def calculate(): Try[String] = Try(vc.values.collect {
        case number: BsonNumber => number.doubleValue()
      }.reduceOption((min, number) => if (number < min) number else min).getOrElse(0.0).toString)
    }
    final case class Mean(vc: ValidColumn) extends Measure {
      val name = "Average Value"

      override def calculate(): Try[String] = Try{
        val relevant = vc.values.collect {
          case number: BsonNumber => number.doubleValue()
        }
        // With no numeric values, sum is 0.0 and count is 0, so Double division gives NaN and the
        // result is the string "NaN" rather than a Failure; for 2, 4, 9 it is 15.0 / 3 = "5.0".
        val sum = relevant.sum
        val count = relevant.size
        (sum / count).toString
      }
    }

    override def additional(validColumn: ValidColumn) = {
      // The `ValidationSet` flows through the measures in the order Max, Mean, Min.
      fn(Max(validColumn)).andThen(fn(Mean(validColumn))).andThen(fn(Min(validColumn)))
    }
  }

  case object BoolType extends TypeClass {
    case class TrueValues(validColumn: ValidColumn) extends Measure {
      val name = "True Values"

      override def calculate(): Try[String] = Try{
        // The distinct BSON type codes are gathered only for the log line; the count below ignores
        // any value that is not boolean.
        val types = validColumn.values.map(_.getBsonType.getValue.toString).toSet
        log.info(s"Data Types detected: ${types.mkString("[", ",", "]")}")
        validColumn.values.filter(_.isBoolean).count(_.asBoolean().getValue).toString
      }
    }

    case class FalseValues(validColumn: ValidColumn) extends Measure {
      val name = "False Values"

      override def calculate(): Try[String] = Try{
        val types = validColumn.values.map(_.getBsonType.getValue.toString).toSet
        log.info(s"Data Types detected: ${types.mkString("[", ",", "]")}")
        validColumn.values.filter(_.isBoolean).count(!_.asBoolean().getValue).toString
      }
    }

    override def additional(validColumn: ValidColumn) = {
      fn(TrueValues(validColumn)).andThen(fn(FalseValues(validColumn)))
    }
  }

  case object Chrono extends TypeClass {
    case class Earliest(validColumn: ValidColumn) extends Measure {
      val name = "Earliest"

      // 0 marks "no value seen yet"
      override def calculate(): Try[String] = Try {
        val time = validColumn.values.collect {
          // `BsonTimestamp` holds seconds, so it is scaled to milliseconds to compare with
          // `BsonDateTime`, which holds milliseconds.
          case timestamp: BsonTimestamp => timestamp.getTime * 1000L
          case datetime: BsonDateTime => datetime.getValue
        }.foldLeft(0L)((min, time) => if (min == 0L) time else if (time < min) time else min)
        Measures.stringifyTimestamp(new BsonTimestamp(time))
      }
    }

    final case class Latest(validColumn: ValidColumn) extends Measure {
      val name = "Latest"

      override def calculate(): Try[String] = Try {
        val time = validColumn.values.collect {
          case timestamp: BsonTimestamp => timestamp.getTime * 1000L
          case datetime: BsonDateTime => datetime.getValue
        }.foldLeft(0L)((max, time) => if (time > max) time else max)
        Measures.stringifyTimestamp(new BsonTimestamp(time))
      }
    }

    override def additional(validColumn: ValidColumn) = {
      fn(Earliest(validColumn)).andThen(fn(Latest(validColumn)))
    }
  }

  case object CollectionType extends TypeClass {
    /**
     * Gives the same result as the inherited default, so documents and arrays get no extra
     * measures.
     */
    override def additional(validColumn: ValidColumn) = identity
  }

  case object Other extends TypeClass

  def classify(t: Type): TypeClass = t match {
      case StringType => Other
      case BooleanType => BoolType
      case Int32Type => Numeric
      case Int64Type => Numeric
      case DoubleType => Numeric
      case DecimalType => Numeric
      case IsoLocalDateType => Chrono
      case IsoLocalTimeType => Chrono
      case TimestampType => Chrono
      case DocumentType => CollectionType
      case ArrayType => CollectionType
      case BinaryType => Other
      // `IdType` is put in `Numeric` here, although `isNumeric` below does not count it.
      case IdType => Numeric
      case Unknown => Other
    }

  /**
   * Uses only the field's declared data type, not the values actually present in the column.
   */
  def classify(validColumn: ValidColumn): TypeClass = classify(validColumn.field.dataType)

  def isNumeric(column: ValidColumn): Boolean = {
    // Only these four types count, so a column that `classify` maps to `Numeric` through `IdType`
    // still returns false here.
    val numericTypes = List(Int32Type, Int64Type, DoubleType, DecimalType)
    numericTypes.contains(column.field.dataType)
  }

}
