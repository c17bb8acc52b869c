/*
 * Dataset located by a MongoDB database and collection. It alone takes rowSecurity as a
 * constructor field, which ETLDataset.toMongo fills.
 */
package ambience.datasets

import com.alvator.coredata.Data.Schema
import io.circe.Json

case class MongoDBDataset(
  id: String,
  name: String,
  description: String,
  enabled: Boolean,
  datasetType: String,
  database: String,
  collection: String,
  etag: Option[ETag],
  filters: List[FilterItem],
  aggregation: List[Json],
  `export`: List[Json],
  rowSecurity: String,
  schema: Schema,
  labels: Set[String]
) extends Dataset
