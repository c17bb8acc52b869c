package ambience.dashboard

import com.alvator.coredata.Data

/**
 * Types shared between the dashboard server and its client.
 */
object SharedModel {

  /**
   * A dataset offered to a dashboard; `subset` is set when the name was given as "dataset:subset".
   */
  final case class DatasetDefinition(name: String, subset: String, schema: Data.Schema)
}
