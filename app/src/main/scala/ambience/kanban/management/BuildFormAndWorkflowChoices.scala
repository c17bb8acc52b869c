/*
 * Builds the choices offered to a user: the user's access filter narrows a Forms query projected
 * to _id and name, the results become Choices sorted by name, and workflow choices are added
 * alongside.
 */
package ambience.kanban.management

import ambience.codex.URFilter
import ambience.kanban.{Choice, FormAndWorkflowChoices, WorkflowInterface}
import ambience.module.UserDB._
import Collections._
import com.alvator.codex.CodexFilter
import com.alvator.codex.CodexFindOptions._
import monix.eval._
import monix.reactive._
import org.bson._
import org.mongodb.scala.bson.collection.immutable.Document

object BuildFormAndWorkflowChoices {
  def apply(user: User): Task[FormAndWorkflowChoices] = for {
    filter    <- URFilter.accessFilterT(user)
    forms     <- buildForms(filter)
    workflows <- WorkflowInterface.buildWorkflowChoices(user)
  } yield FormAndWorkflowChoices(forms, workflows)

  def buildForms(filter: CodexFilter): Task[List[Choice]] = {
    val options = projections(Retain("_id", "name"))
    formsT.flatMap(_.findO(filter, options).flatMap(buildChoice).toListL) map { _.sortBy(_.name) }
  }

  /**
   * Documents whose _id or name is absent or not a BSON string yield nothing, so they are dropped
   * instead of failing the stream.
   */
  def buildChoice(doc: Document): Observable[Choice] = Observable fromIterable {
    for {
      id   <- doc.get[BsonString]("_id")   map (_.getValue)
      name <- doc.get[BsonString]("name")  map (_.getValue)
    } yield Choice(id, name)
  }
}
