package ambience.api

import com.alvator.arch.Elixir
import com.alvator.data2.{DataRecord, DataSchema}

import scala.util.Try

/**
 * A conduit to access elements of the Data Model (esp. Datasets)
 */
trait DSBridge {

  def datasetNames: List[String]

  def getRecords(dataset: String,
                 schema: DataSchema,
                 inParams: String): Iterator[DataRecord]

  def schema(dataset: String): Option[DataSchema]
}

/**
 * getInstance turns any failure of Elixir.get into LocalDSBridge, so a missing registration never
 * throws.
 */
object DSBridge {

  /*
   * Uses the DSBridge registered with Elixir if there is one,
   * else falls back to the default (LocalDSBridge)
   */
  def getInstance: DSBridge = Try(Elixir.get[DSBridge]).toOption.getOrElse(LocalDSBridge)

}
