/*
 * Serves one HTML template stored inside a CMS page or template document. getHTMLTemplate picks
 * the Mongo collection from the Mode, fetches the matching enabled document, and parses it to
 * circe JSON. extractHTMLTemplateInfo then selects the item with the requested uuid, and
 * buildResponse renders it. Collection and service handles are resolved from Elixir on first use.
 */
package ambience.cms.designer

import ambience.api.Datasets
import ambience.api.Datasets.Name
import ambience.cms.HTMLTemplateResponseBuilder.buildResponse
import ambience.cms.{HTML, Lenses}
import ambience.framework.DocumentManager2
import ambience.module.AmbienceDB.IsEnabled
import ambience.module.UserDB.User
import com.alvator.arch.{Elixir, LoggingHelper2}
import com.alvator.gravity.Gravity.{BadRequestResponseT, NotFoundResponseT}
import com.alvator.gravity.{GravityRequest, GravityResponse}
import com.alvator.mongodb.{FindOptions, MongoDB, RichMongoCollection}
import io.circe.Json
import io.circe.parser.parse
import monix.eval.Task
import org.mongodb.scala.bson.{BsonString, Document}
import org.mongodb.scala.model.{Filters, Sorts}

object HTMLTemplateHelper extends LoggingHelper2 {

  object Mode {
    // anything other than "page" is treated as a template
    def apply(mode: String, id: String): Mode = mode match {
      case "page" => Page(id)
      case _ => Template(id)
    }
  }

  sealed trait Mode { def id: String }
  final case class Page(id: String) extends Mode
  final case class Template(id: String) extends Mode
  case class TemplateInfo(uuid: String, dsName: Name, html: HTML)

  lazy val mongoDB: MongoDB = Elixir.get[MongoDB]
  lazy val pagesCltn = new RichMongoCollection(mongoDB.database.getCollection[Document]("CMSPages"))
  lazy val templatesCltn =
    new RichMongoCollection(mongoDB.database.getCollection[Document]("CMSTemplates"))
  lazy val datasets: Datasets = Elixir.get[Datasets]

  def getHTMLTemplate(req: GravityRequest, user: User, mode: Mode, uuid: String): Task[GravityResponse] = {
    // Page ids are looked up in CMSPages and Template ids in CMSTemplates.
    val cln = mode match { case Page(_) => pagesCltn case Template(_) => templatesCltn }
    val exists = DocumentManager2.exists("uniqueKey")
    val filters = Filters.and(exists, Filters.eq("_id", BsonString(mode.id)), IsEnabled)
    // If several documents match, a descending contentVersion sort plus firstOptionL picks the
    // highest, e.g. 5 over 3.
    cln.findO(filters, FindOptions.sorts(Sorts.descending("contentVersion"))).firstOptionL.flatMap {
      case None =>
        log.error(s"not found with id:$mode")
        NotFoundResponseT(s"not found with id:$mode")

      case Some(doc) =>
        // The BSON is turned into JSON text so the circe lenses can read it, and a parse failure
        // becomes a bad-request response.
        parse(doc.toJson).left.map(_.message) match {
          case Left(msg) => log.error(msg); BadRequestResponseT(msg)

          case Right(json) =>
            extractHTMLTemplateInfo(json, uuid: String) match {
              case Some(ti) => buildResponse(req, "", user, ti)
              // A document with no matching item gives an empty HTML body, not a not-found
              // response.
              case None => Task.now(GravityResponse.html(""))
            }
        }
    }
  }

  /**
   * Yields None when items are missing, when no html-template item has this uuid, or when the
   * first such item lacks a dataset or html field.
   */
  def extractHTMLTemplateInfo(json: Json, uuid: String): Option[TemplateInfo] = for {
    items <- Lenses.Items.getOption(json)
    item <- items.find(j =>
              Lenses.ItemType.getOption(j).contains("html-template") &&
              Lenses.UUID.getOption(j).contains(uuid))
    ds <- Lenses.Dataset.getOption(item)
    html <- Lenses.HTML.getOption(item)
  } yield TemplateInfo(uuid, Name(ds), HTML(html))
}
