/*
 * Renders a dataset's records into HTML through a stored template, then applies translations for
 * the request's language. buildResponse fetches the records and the translation set, then hands
 * both to buildHTML. buildHTML fills the template once per record and joins the results.
 * handleLanguage runs last, on the joined markup.
 */
package ambience.cms

import ambience.api.I18NAPI.{ Category, Result }
import ambience.api.Datasets.Parameters
import ambience.api.{ Datasets, I18NAPI }
import ambience.cms.designer.HTMLTemplateHelper.TemplateInfo
import ambience.cms.designer.runtime.HTMLParser.HTMLFragment
import ambience.cms.management.I18NHelper
import ambience.module.UserDB.User
import com.alvator.arch.param.Parameter
import com.alvator.arch.param.Substitution._
import com.alvator.arch.{ Elixir, LoggingHelper2 }
import com.alvator.coredata.JsonToString
import com.alvator.gravity.{ GravityRequest, GravityResponse }
import com.alvator.mongodb.BsonUtils
import com.alvator.webserver.I18N
import io.circe.Json
import io.circe.parser.parse
import monix.eval.Task
import org.mongodb.scala.bson.collection.immutable.Document

object HTMLTemplateResponseBuilder extends LoggingHelper2 {
  import JsonUtils._

  private lazy val i18N     = Elixir.get[I18NAPI]
  private lazy val datasets = Elixir.get[Datasets]

  /**
   * The records load first and the translations after them, one step at a time. The reply is built
   * only if both tasks succeed.
   */
  def buildResponse(req: GravityRequest, i18nCategory: String, user: User, info: TemplateInfo): Task[GravityResponse] =
    for {
      _     <- Task(log.info(s"i18nCategory = $i18nCategory"))
      docs  <- datasets.buildRecords(user, info.dsName, Parameters(Json.obj())).toListL
      res   <- loadTranslations(I18N.getAcceptLanguage(req), i18nCategory)
    } yield GravityResponse.html(
      // stored templates use @{...} placeholders; substitution expects ${...}
      buildHTML(res, docs, info.html.content.replace("@{", "${"))
    )

  def buildHTML(res: Result, docs: List[Document], template: String): String = {
    val params   = com.alvator.arch.param.Template(template).extractParameters
    // Partially applied, so the parameter list is read from the template once and reused for every
    // record.
    val paramMap = buildMap(params)(_)
    // A record whose BSON-to-JSON text fails to parse is silently dropped. Each record that parses
    // yields one wrapped block, and the blocks are joined by newlines.
    val html = docs
      .flatMap(d =>
        parse(BsonUtils.toJson(d)).toOption
          .map(j => wrap(substitute(template, paramMap(j).map { case (k, v) => k -> escapeHtml(v) })))
      )
      .mkString("\n")
    handleLanguage(res, html)
  }

  def loadTranslations(lang: I18N.Language, i18NCategory: String): Task[Result] =
    if (i18NCategory.nonEmpty)
      i18N.loadTranslations(I18NAPI.Language(lang), Category(i18NCategory))
    else Task.now(Result(I18NAPI.Language(lang), Category(""), Map.empty, 0))

  def handleLanguage(result: Result, html: String): String =
    if (result.values.nonEmpty)
      I18NHelper(HTMLFragment(html), result.values) match {
        // If translation fails, the error is logged and the untranslated HTML is returned instead
        // of failing the response.
        case Left(msg) =>
          log.error(msg)
          html
        case Right(res) =>
          res.value
      } else html

  def wrap(s: String): String = s"""<div class="template-item">$s</div>"""

  /**
   * Each character is mapped once, so output is never escaped twice. For example, a<b&c becomes
   * a&lt;b&amp;c.
   */
  private def escapeHtml(s: String): String = s.flatMap {
    case '&'  => "&amp;"
    case '<'  => "&lt;"
    case '>'  => "&gt;"
    case '"'  => "&quot;"
    case '\'' => "&#39;"
    case c    => c.toString
  }

  def buildMap(pms: Seq[Parameter])(json: Json): Map[String, String] =
    // A parameter with no matching JSON field is left out of the map. A field that JsonToString
    // cannot render becomes an empty string.
    pms.map(_.name).flatMap(n => getJson(json, n).map(j => n -> JsonToString(j).getOrElse(""))).toMap

}
