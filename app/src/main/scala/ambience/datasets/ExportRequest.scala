/*
 * Describes one export: the dataset, output format, optional title, columns, and raw JSON steps.
 */
package ambience.datasets
import io.circe.Json

final case class ExportColumn(field: String, label: String)

final case class ExportRequest(
  dsId: String,
  mimeType: String,
  title: Option[String],
  columns: List[ExportColumn],
  steps: List[Json]
) {

  /**
   * Lazy, so the steps are parsed once, on first access.
   */
  lazy val stepSequence: StepSequence = StepSequence.build(steps)

}
