/*
 * Immutable value pairing an id and a FieldId with two optional values, either of which may be
 * None.
 */
package ambience.ocr

final case class CropRequest(
  id: String,
  fieldId: FieldId,
  croppedInfoOpt: Option[CroppedInfo],
  i18nContentLangOpt: Option[String])
