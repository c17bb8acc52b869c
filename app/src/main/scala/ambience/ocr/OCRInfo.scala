/*
 * Immutable records locating an OCR field by form, workflow, instance and group, with optional
 * titled extra details.
 */
package ambience.ocr

/**
 * Every field defaults to an empty string or None, so callers set only what they know.
 */
final case class OCRInfo(
    form: String = "",
    workflow: String = "",
    instanceId: String = "",
    group: String = "",
    groupLabel: String = "",
    formTitle: String = "",
    field: String = "",
    extraInfo: Option[ExtraInfo] = None
)
final case class ExtraInfo(title: String, info: Map[String, String])
