/*
 * Looks up an enabled workflow document by id in the "Workflows" codex collection and returns its
 * chainsetId string as a ChainSetId. The collection handle is resolved lazily from the CodexDB
 * service.
 */
package ambience.ocr.etl

import ambience.etl.ChainSetId
import ambience.module.AmbienceDB._
import com.alvator.arch.Elixir
import com.alvator.codex.CodexFilter.{Eq, Exists}
import com.alvator.codex.{CodexDB, CodexFilter}
import monix.eval.Task
import org.mongodb.scala.bson.BsonString

object WorkflowHelper {

  private lazy val codexDB = Elixir.get[CodexDB]
  private lazy val cltnT   = codexDB getCodexCollection "Workflows"

  /**
   * Yields None when no enabled document has this id or when the match lacks a string chainsetId;
   * firstOptionL's nested Option is flattened into one.
   */
  def fetchWorkflowChainsetId(workflowId: String): Task[Option[ChainSetId]] =
    cltnT flatMap { cltn =>
      cltn.findOneO(
        CodexFilter.And(
          Exists ("_id"),
          Eq ("enabled", BsonTrue),
          Eq ("_id",     BsonString(workflowId))
        )
      )
        .map(_.get[BsonString]("chainsetId") map (_.getValue) map ChainSetId.apply)
        .firstOptionL
        .map(_.flatten)
    }

}
