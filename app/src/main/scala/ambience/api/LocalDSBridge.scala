/*
 * Fallback bridge with no data: it lists no dataset names, yields no records and finds no schema
 * for any dataset.
 */
package ambience.api

import com.alvator.data2.{DataRecord, DataSchema}

/*
 * Default bridge that provides no datasets
 */
object LocalDSBridge extends DSBridge {
  override def datasetNames: List[String] = Nil
  override def getRecords(dataset: String, schema: DataSchema, inParams: String): Iterator[DataRecord] = Iterator.empty
  override def schema(dataset: String): Option[DataSchema] = None
}
