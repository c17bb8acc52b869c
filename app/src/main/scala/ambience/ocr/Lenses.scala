/*
 * Builds JsonLens paths for reading fields of JSON documents, each rooted at the top of the Json
 * value it is applied to. Lenses ending in string, json or arr focus on raw values, while those
 * using as[T] decode into the named types. Group-scoped lenses are built per call from a group
 * name, and getUploadId combines two lenses to resolve an upload id.
 */
package ambience.ocr

import io.circe.*
import io.circe.generic.auto.*
import com.alvator.json.JsonLens

object Lenses:

  val _ID        = JsonLens.root._id.string
  val ID         = JsonLens.root.id.string
  val WorkflowID = JsonLens.root.workflowId.string
  val ElxPublic  = JsonLens.root.elxPublic.json
  val ElxPrivate = JsonLens.root.elxPrivate.json

  val Group    = JsonLens.root.group.string
  /**
   * Reads the same id key as ID but decodes it as FieldId instead of a plain string.
   */
  val FieldId  = JsonLens.root.id.as[FieldId]
  val Label    = JsonLens.root.label.string
  val MimeType = JsonLens.root.mimeType.string
  val Filename = JsonLens.root.filename.string
  val ElxHostId    = JsonLens.root.elxHostId.string

  /**
   * selectDynamic takes the key from the argument, so ocrState("a") focuses on root.a.ocr; each
   * call builds a fresh lens.
   */
  def ocrState(group: String)          = JsonLens.root.selectDynamic(group).ocr.json
  def ocrStateFieldsArr(group: String) = JsonLens.root.selectDynamic(group).ocr.fields.arr
  def formValues(group: String)        = JsonLens.root.selectDynamic(group).json

  // Prefers the "uuid" field, falling back to "id"
  def getUploadId(j: Json): Option[UploadId] =
    // The first UploadId is the lens defined below; the fallback is fully qualified to reach the
    // package-level UploadId and wrap the plain id string.
    UploadId.getOption(j).orElse(ID.getOption(j).map(ambience.ocr.UploadId(_)))

  val FieldsArrLens            = JsonLens.root.fields.arr
  val StatusLens               = JsonLens.root.status.string
  val UploadsArrLens           = JsonLens.root.uploads.arr
  val UploadsListLens          = JsonLens.root.uploads.as[List[AttachmentInfo]]
  /**
   * Same uploads key as UploadsListLens, but each element decodes as UploadInfo instead of
   * AttachmentInfo.
   */
  val UploadsListLens2         = JsonLens.root.uploads.as[List[UploadInfo]]
  val CroppedImageIdsArrLens   = JsonLens.root.croppedImageIds.as[List[ImageId]]
  val UploadId                 = JsonLens.root.uuid.as[UploadId]
  val PageIdx                  = JsonLens.root.pageIdx.as[PageIdx]
  val ImageId                  = JsonLens.root.imageId.as[ImageId]
  val OCRValue                 = JsonLens.root.result.ocrValueOpt.string
  val CorrectValue             = JsonLens.root.result.correctValueOpt.string
  val I18NKey                  = JsonLens.root.result.i18nKeyOpt.string
  val Locale                   = JsonLens.root.result.locale.string
  /**
   * Backticks are needed because type is a Scala keyword.
   */
  val FieldType                = JsonLens.root.`type`.string
  val FieldLocale              = JsonLens.root.locale.string
  val CroppedImageId           = JsonLens.root.result.croppedImageId.string
  val CroppedInfoUploadId      = JsonLens.root.croppedImageInfo.uploadId.as[UploadId]
  val CroppedInfoPageIdx       = JsonLens.root.croppedImageInfo.pageIdx.as[PageIdx]
  val CroppedInfoDPI           = JsonLens.root.croppedImageInfo.dpi.as[Int]
  val CroppedInfoLens          = JsonLens.root.croppedImageInfo.as[CroppedInfo]
  val ImageInfoListLens        = JsonLens.root.imageInfoList.as[List[ImageInfo]]
  val Master                   = JsonLens.root.elxPublic.master.string
  val MasterWFId               = JsonLens.root.masterWfId.string
  /**
   * Backticks let the hyphenated key be used as a path segment.
   */
  val ExternalAttachments      = JsonLens.root.`external-attachments`.as[Vector[AttachmentInfo]]
  val I18NContent              = JsonLens.root.elxI18nContent.json
  val I18NContentMode          = JsonLens.root.elxI18nContent.mode.string
  val I18NCategory             = JsonLens.root.i18nCategory.string
  val I18NLanguage             = JsonLens.root.i18nLanguage.string
  val ElxPublicTitle           = JsonLens.root.elxPublic.title.string
  /**
   * Mirrors the top-level I18N lenses, but under the elxPublic object.
   */
  val ElxPublicI18NContent     = JsonLens.root.elxPublic.elxI18nContent.json
  val ElxPublicI18NCategory    = JsonLens.root.elxPublic.i18nCategory.string
  val ElxPublicI18NLanguage    = JsonLens.root.elxPublic.i18nLanguage.string
