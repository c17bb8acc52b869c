/*
 * Looks up the OCR definition for a chain set and turns it into named groups of field ids. It
 * chains three optional lookups: the workflow id of the signature step, that workflow's chain set
 * id, and the definition JSON. If any lookup yields nothing, the result is an empty list.
 */
package ambience
package ocr
package etl

import cats.data.OptionT
import cats.implicits._
import com.alvator.json.JsonLens.root
import ambience.etl.ChainSetId
import ambience.module.UserDB.User
import io.circe.Json
import monix.eval.Task
import monocle.Optional

object OCRDefinitionHelper {
  val FieldsLens: Optional[Json, Vector[Json]] = root.ocr.fields.arr
  val IdLens: Optional[Json, String] = root.id.string

  final case class OCRGroup(name: String, fields: List[String])

  def fetchGroups(user: User, id: ChainSetId): Task[List[OCRGroup]] =
    (for {
      wfId   <- OptionT(ChainSetHelper.getOCRSignatureStepWorkflowId(user, id))
      wfCsId <- OptionT(WorkflowHelper.fetchWorkflowChainsetId(wfId))
      defJson <- OptionT(
        ChainSetHelper.getOCRDefinitionJSON(user, wfCsId)
      )
    } yield toOCRGroups(defJson)).value.map(_.getOrElse(Nil))

  private def toOCRGroups(json: Json): List[OCRGroup] =
    json.asObject
      .map(
        _.toList.flatMap {
          // Only top-level entries whose value is a JSON object become groups. A group without an
          // ocr.fields array gets an empty field list.
          case (group, json) if json.isObject =>
            Some(OCRGroup(group, getFields(FieldsLens.getOption(json).getOrElse(Vector.empty))))
          case _                              =>
            None
        }
      )
      .getOrElse(Nil)
      .filterNot(_.name.startsWith("elx"))

  private def getFields(fields: Vector[Json]): List[String] =
    // Field entries without a string id are skipped.
    fields.flatMap(IdLens.getOption).toList
}
