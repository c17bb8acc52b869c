/*
 * Holds a corrected value for one field's crop, with optional language and status.
 */
package ambience.ocr

import ambience.ocr.validation.Status

final case class SaveOCRCorrectValueRequest(
    id: String,
    fieldId: FieldId,
    croppedInfo: CroppedInfo,
    correctValue: String,
    i18nContentLangOpt: Option[String],
    status: Option[Status]
)
