package ambience.ie.importdata.analysis

import scala.collection.mutable

import com.alvator.arch.{Elixir, LoggingHelper2}

import scala.util.Try

import ambience.importdata.ImportModel
import com.alvator.coredata.Data
import monix.eval.Task

/** How a decimal number is stored on import: a BSON double or a Decimal128. */
object DecimalType extends Enumeration {
  val Double, Decimal128 = Value

  def apply(name: String): Value = withName(name)
}

/**
 * A type analysis over the records of a file: each field starts allowing every type and each value
 * seen narrows it; the result gives per field the detected type and the types it may be stored as.
 */
trait Analysis extends NumericalTypeDetector {
  import Analysis._

  val ISO_OFFSET_DATE_TIME = java.time.format.DateTimeFormatter.ISO_OFFSET_DATE_TIME
  val ISO_LOCAL_DATE       = java.time.format.DateTimeFormatter.ISO_LOCAL_DATE
  val ISO_LOCAL_TIME       = java.time.format.DateTimeFormatter.ISO_LOCAL_TIME

  def run(tempCollection: String): Task[List[ImportModel.Field]]

  /** The fields in the given order, each with its detected type and the types its values allow. */
  def buildResult(fields: List[Field], state: State): List[ImportModel.Field] =
    fields.flatMap(f => state.fieldMap.get(f).map(a => ImportModel.Field(f.name, autoDetected(a), allowed(a))))

  private def autoDetected(a: TypeAnalysis): Data.Type =
    a.detectedDataType match {
      case Some(Data.DoubleType) | Some(Data.DecimalType) =>
        if (defaultDoubleType == DecimalType.Decimal128) Data.DecimalType else Data.DoubleType
      case Some(t) => t
      case None    => Data.StringType
    }

  private def allowed(a: TypeAnalysis): List[Data.Type] = {
    val types = List(
      a.string       -> Data.StringType,
      a.int32        -> Data.Int32Type,
      a.int64        -> Data.Int64Type,
      a.double       -> Data.DoubleType,
      (a.decimal && decimal128Supported) -> Data.DecimalType,
      a.timestamp    -> Data.TimestampType,
      a.isoLocalDate -> Data.IsoLocalDateType,
      a.isoLocalTime -> Data.IsoLocalTimeType,
      a.boolean      -> Data.BooleanType,
      a.objectId     -> Data.IdType,
      a.document     -> Data.DocumentType,
      a.array        -> Data.ArrayType,
      a.binary       -> Data.BinaryType
    ).collect { case (true, t) => t }
    val detected = autoDetected(a)
    if (types.contains(detected)) types else detected :: types
  }
}

object Analysis extends LoggingHelper2 {

  /** A field by its name. */
  final case class Field(name: String)

  /** Which types the values of a field seen so far allow, and the type detected from them. */
  final case class TypeAnalysis(
    string: Boolean = true,
    int32: Boolean = true,
    int64: Boolean = true,
    double: Boolean = true,
    decimal: Boolean = true,
    timestamp: Boolean = true,
    isoLocalDate: Boolean = true,
    isoLocalTime: Boolean = true,
    boolean: Boolean = true,
    objectId: Boolean = true,
    document: Boolean = true,
    array: Boolean = true,
    binary: Boolean = true,
    isNull: Boolean = true,
    detectedDataType: Option[Data.Type] = None)

  /** The analysis of every field seen so far. */
  final case class State(fieldMap: mutable.Map[Field, TypeAnalysis] = mutable.LinkedHashMap.empty[Field, TypeAnalysis])

  lazy val config = Elixir.get[com.typesafe.config.Config]

  import scala.collection.JavaConverters._

  /**
    * Establishes the initial default state from the given fields.
    * @param fields the list of fields.
    * @return the new default state.
    */
  def initState(fields: List[Field]): State = {
    val map = fields
      .foldLeft(mutable.Map.empty[Field, TypeAnalysis])((m, f) => {
        // Keys on a Field rebuilt from the name alone, so fields sharing a name collapse into one
        // entry.
        val fieldName: Field = Field(f.name)
        m.put(fieldName, TypeAnalysis())
        m
      })
    State(map)
  }

  lazy val mongoProtocol: String = {
    import Analysis.config
    // A missing or unreadable key falls back to "mongodb", which counts as Decimal128-capable.
    val p = Try(config.getString("elixir.mongo.protocol")).getOrElse("mongodb")
    log.info(s"elixir.mongo.protocol='$p'. Decimal128 Supported:${p.startsWith("mongodb")}")
    p
  }

  lazy val decimal128Supported = { mongoProtocol.startsWith("mongodb") }

  lazy val defaultDoubleType: DecimalType.Value = {
    val defaultDoubleType = DecimalType(Try {
      import Analysis.config
      config.getString("ambience.import.default-double-type")
    }.getOrElse("Double"))

    // Decimal128 is downgraded to Double when the protocol does not start with "mongodb".
    val defaultToUse = if (defaultDoubleType == DecimalType.Decimal128 && !decimal128Supported) DecimalType.Double else defaultDoubleType
    log.info(s"ambience.import.default-double-type=$defaultToUse")
    defaultToUse
  }
}
