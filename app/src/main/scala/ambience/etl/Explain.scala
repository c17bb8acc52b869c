/*
 * Builds an HTML page explaining one chain set: the chain set is looked up by id within the user's
 * access filter, parsed from JSON and described by DescriptiveReport. The report is served as the
 * "report" entry of a wrapped WebTree while _explain.html is rendered.
 */
package ambience
package etl

import ambience.codex.URFilter
import ambience.etl.ETLCollections.{chainsetsCltnT => chainsets}
import ambience.etl.runtime.DescriptiveReport
import ambience.module.UserDB.User
import com.alvator.codex.CodexFilter.{And => &&, _}
import com.alvator.webserver._
import com.alvator.gravity.Gravity._
import com.alvator.gravity.GravityResponse
import monix.eval.Task
import org.mongodb.scala.bson.BsonString
import scala.util.{Failure, Success}

/**
  * Explain a chain set by generating HTML to describe it
  */
object Explain {
  def apply (
      module: ETLDesignerModule,
      user: User,
      language: I18N.Language,
      chainsetId: String
    ): Task[GravityResponse] = {
    for {
      filter   <- URFilter.accessFilterT(user)
      cltn     <- chainsets
      // The id match is joined with the access filter, so a chain set the user may not see looks
      // missing and ends in NotFoundResponseT.
      optDoc   <- cltn.findO(&&(filter, Eq("_id", BsonString(chainsetId)))).firstOptionL
      response <- optDoc match {
        case Some(doc) =>
          ETLChainSet.fromJsonString(BsonToJsonString(doc)) match {
            case Success(chainSet) =>
              for {
                dr <- DescriptiveReport.html(chainSet)
              } yield {
                val localWebTree  = new LocalWebTree(module.webTree, dr.html)
                val localWebReply = new WebReply(localWebTree)
                // When the template yields nothing, the reply falls back to NotFoundResponse.
                localWebReply.buildHtml(s"${module.id}/_explain.html", language, Map.empty) map { s =>
                  GravityResponse.html(s)
                } getOrElse NotFoundResponse
              }
            // A parse error comes back as an HTML page carrying the error, not as a failed Task.
            case Failure(err) => Task.now(GravityResponse.html(s"Error loading chainset: $err"))
          }
        case None => NotFoundResponseT
      }
    } yield response
  }

  class LocalWebTree (webTree: WebTree, content: String) extends WebTree {
    def exists(name: String): Boolean = name == "report" || webTree.exists(name)
    def content(name: String, language: I18N.Language): Option[String] = {
      name match {
        case "report" => Some(content)
        case _ => webTree.content(name, language)
      }
    }
  }
}
