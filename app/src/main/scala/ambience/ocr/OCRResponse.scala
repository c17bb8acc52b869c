/*
 * Links one OCR result to its field, crop and cropped image.
 */
package ambience.ocr

final case class OCRResponse(id: String, fieldId: FieldId, croppedInfo: CroppedInfo, croppedImageId: ImageId, result: OCRResult)
