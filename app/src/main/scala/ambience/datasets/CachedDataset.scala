/*
 * Dataset record that adds a record count. Its rowSecurity is set in the class body rather than
 * the constructor, so every instance shares one value.
 */
package ambience.datasets

import com.alvator.coredata.Data.Schema
import io.circe.Json

case class CachedDataset(
  id: String,
  name: String,
  description: String,
  enabled: Boolean,
  datasetType: String,
  recordCount: Int,
  etag: Option[ETag],
  filters: List[FilterItem],
  aggregation: List[Json],
  `export`: List[Json],
  schema: Schema,
  labels: Set[String]
) extends Dataset {
  val rowSecurity: String = ""
}
