/*
 * Immutable record that carries only a dataset name, so case-class equality compares just that
 * name.
 */
package ambience.cms

final case class DatasetDefinition(
  name: String
)
