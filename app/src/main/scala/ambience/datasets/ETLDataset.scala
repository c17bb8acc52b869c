/*
 * Dataset identified by a chainset and chain. toMongo turns it into a MongoDBDataset stored at a
 * given database and collection.
 */
package ambience.datasets

import com.alvator.coredata.Data.Schema
import io.circe.Json

case class ETLDataset(
  id: String,
  name: String,
  description: String,
  enabled: Boolean,
  datasetType: String,
  chainset: String,
  chain: String,
  etag: Option[ETag],
  filters: List[FilterItem],
  aggregation: List[Json],
  `export`: List[Json],
  schema: Schema,
  labels: Set[String]
) extends Dataset {
  val rowSecurity: String = ""

  /**
   * Forces datasetType to "MongoDB"; chainset and chain are not carried over.
   */
  def toMongo(db: String, cltn: String): MongoDBDataset =
    MongoDBDataset(id, name, description, enabled, "MongoDB", db, cltn, etag, filters, aggregation, `export`, rowSecurity, schema, labels)
}
