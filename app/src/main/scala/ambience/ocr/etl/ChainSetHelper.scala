/*
 * Looks up OCR settings stored in the ETL steps of a chain set. Both public methods go through
 * getStepJSON, which loads the chain set for the user and returns the JSON of a matching enabled
 * step. They then decode that JSON into the step type's Info and take one field. A missing chain
 * set, no matching step or a failed decode all give None.
 */
package ambience.ocr.etl

import ambience.etl.{ChainSetId, ChainSetLoader, ETLStepType}
import ambience.module.UserDB
import com.alvator.arch.Elixir
import com.alvator.arch.LoggingHelper2
import com.alvator.codex.CodexCollection
import com.alvator.codex.CodexDB
import io.circe.Json
import io.circe.generic.auto._
import monix.eval.Task

object ChainSetHelper extends LoggingHelper2 {

  private lazy val codexDB: CodexDB = Elixir.get[CodexDB]

  private lazy val cltnT: Task[CodexCollection] =
    codexDB.getCodexCollection("ChainSets")

  def getOCRSignatureStepWorkflowId (user: UserDB.User, id: ChainSetId):
      Task[Option[String]] =
    for {
      ojo <- getStepJSON (user, id, ETLStepType ("ocr.OCRSignature"))
    } yield {
      ojo match {
        case Some (json) =>
          json.as [OCRSignature.Info].toOption
              .map { _.workflowId }
        case _ => None
      }
    }

  def getOCRDefinitionJSON (user: UserDB.User, id: ChainSetId):
      Task[Option[Json]] =
    for {
      ojo <- getStepJSON (user, id, ETLStepType ("ocr.OCRDefinition"))
    } yield {
      ojo match {
        case Some (json) =>
          json.as [OCRDefinition.Info].toOption.map { _.json }
        case _ => None
      }
    }

  // JSON of the first enabled step of the given type, across all chains
  private def getStepJSON (
      user: UserDB.User, id: ChainSetId, stepType: ETLStepType
  ): Task[Option[Json]] =
    ChainSetLoader.getChainSet (user, id).map {
      case Some (chainSet) =>
        // Steps of every chain are pooled before filtering, so when several chains hold such a
        // step, the one returned follows the iteration order of chains.
        chainSet.chains.flatMap { _._2.steps }.filter { step => !step.disabled && step.stepType == stepType }
          .headOption.map { _.json }
      case _ => None
    }

}
