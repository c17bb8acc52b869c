/*
 * Groups a dataset name, record ids, a field name and a Boolean.
 */
package ambience.recordeditor

final case class BooleanSelectorInfo(
  dataset: String,
  ids: List[String],
  field: String,
  value: Boolean
)
