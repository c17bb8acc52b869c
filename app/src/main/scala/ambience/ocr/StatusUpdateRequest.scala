/*
 * Pairs a string id and a FieldId with a validation Status.
 */
package ambience.ocr

import ambience.ocr.validation.Status

final case class StatusUpdateRequest(id: String, fieldId: FieldId, status: Status)
