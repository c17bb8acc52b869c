/*
 * Value class wrapping the id string, usually without a runtime allocation.
 */
package ambience.recordeditor

final case class RecordEditorId(value: String) extends AnyVal
