/*
 * Turns stored BSON documents into PageSystem values, either for a template alone or for a page
 * with an optional template, and logs each failure before returning it as a Left message. The
 * Document overloads serialize the document to JSON text, parse it with circe and pass the Json to
 * the Json overloads. Those read the id through the _Id lens and call PageSystem.load. When a page
 * has a template, both systems must load, and the page system is then run through
 * PageSystemAugmenter with the template.
 */
package ambience
package cms
package designer
package runtime

import cats.syntax.either._
import com.alvator.arch.LoggingHelper2
import io.circe.Json
import io.circe.parser.parse
import org.mongodb.scala.bson.collection.immutable.Document

object PageSystemHelper extends LoggingHelper2 {
  def loadTemplate(templateDoc: Document): Either[String, PageSystem] =
    parse(templateDoc.toJson).fold(
      err => {
        log.error(s"Can't parse Template document as Json: $err")
        Left(s"Can't parse Template document as Json: $err")
      },
      json => loadTemplate(json)
    )

  def loadTemplate(json: Json): Either[String, PageSystem] = {
    import Lenses._
    // A missing id does not fail the load; the fallback text itself becomes the id passed to
    // PageSystem.load.
    val id = _Id.getOption(json).getOrElse("Template id not found")

    PageSystem.load(id, json).fold(
      err => {
        log.error(s"Can't load Template PageSystem: $err")
        Left(s"Can't load Template PageSystem: $err")
      },
      Right(_)
    )
  }

  def loadPage(doc: Document, optTemplateDoc: Option[Document]): Either[String, (PageSystem, Option[PageSystem])] =
    parse(doc.toJson).fold(
      err => {
        log.error(s"Can't parse Page: $err")
        Left(s"Can't parse Page: $err")
      },
      pageJson => {
        // A template document that fails to parse fails the whole page load, even if the page
        // itself parsed.
        optTemplateDoc.map { tDoc =>
          parse(tDoc.toJson()).fold(
            err => {
              log.error(s"Can't parse Template for Page: $err")
              Left(s"Can't parse Template for Page: $err")
            },
            templateJson =>
              loadPage(pageJson, Some(templateJson))
          )
        } getOrElse (
          loadPage(pageJson, None)
        )
      }
    )

  def loadPage(json: Json, optTemplateJson: Option[Json]): Either[String, (PageSystem, Option[PageSystem])] = {
    import Lenses._
    val id = _Id.getOption(json).getOrElse("Page Id not found")

    PageSystem.load(id, json).fold(
      err => {
        log.error(s"Can't load PageSystem: $err")
        Left(s"Can't load PageSystem: $err")
      },
      pageSystem =>
        optTemplateJson.map { tJson =>
          // The template is loaded under the fixed id "template-sys", not under the id found in
          // its own Json.
          PageSystem.load("template-sys", tJson).fold(
            err => {
              log.error(s"Can't load Template PageSystem: $err")
              Left(s"Can't load Template PageSystem: $err")
            },
            sys => {
              log.info(s"Template PageSystem built for Page:$id")
              val tsysOpt = Some(sys)
              // The second element is the template system as loaded, not augmented;
              // RuntimeHTML.buildPage passes it on as templateSystemOpt.
              Right((PageSystemAugmenter.augment(pageSystem, tsysOpt), tsysOpt))
            }
          )
        } getOrElse (
          Right((pageSystem, None))
        )
    )
  }
}
