/*
 * Monocle optics over circe Json documents: id and lang strings, the resultHistory array, and
 * attachment lists decoded as AttachmentInfo. They find nothing when the path is missing or the
 * value's type does not fit.
 */
package ambience.ocr
package etl

import com.alvator.json.JsonLens._
import ambience.ocr.AttachmentInfo
import monocle.Optional
import io.circe.Json
import io.circe.generic.auto._

object JsonLenses {

  val Id: Optional[Json, String] = root.id.string

  val Lang: Optional[Json, String] = root.lang.string

  def AttachmentsLens(field: String): Optional[Json, List[AttachmentInfo]] = root.selectDynamic(field).as[List[AttachmentInfo]]

  val ResultHistoryLens: Optional[Json, Vector[Json]] = root.resultHistory.arr

  /**
   * For group "a", focuses on a.ocr.uploads.
   */
  def GroupUploadsLens(group: String): Optional[Json, List[AttachmentInfo]] = root.selectDynamic(group).ocr.uploads.as[List[AttachmentInfo]]

  def OCRFieldsArrLens(group: String): Optional[Json, Vector[Json]] = root.selectDynamic(group).ocr.fields.arr
}
