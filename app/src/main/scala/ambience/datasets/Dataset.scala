/*
 * Shared accessors for the cached, ETL and MongoDB dataset classes, so callers can read common
 * metadata without knowing the concrete kind.
 */
package ambience.datasets

import com.alvator.coredata.Data.Schema
import io.circe.Json

trait Dataset {
  def id: String
  def name: String
  def description: String
  def enabled: Boolean
  def datasetType: String
  def etag: Option[ETag]
  def filters: List[FilterItem]
  def aggregation: List[Json]
  def `export`: List[Json]
  def rowSecurity: String
  def schema: Schema
  def labels: Set[String]
}
