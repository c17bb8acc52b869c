package ambience.ie.importdata.analysis

import scala.collection.mutable

import com.alvator.arch.{Elixir, LoggingHelper2}

import scala.util.Try

object Analysis extends LoggingHelper2 {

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
