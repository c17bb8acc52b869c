/*
 * Turns page designer JSON into CSS text, script snippets and CSS responses, and loads
 * translations. The getPageCSS, getCSS and onLoad loaders each parse through PageSystem.load. On a
 * parse error or a missing root they log it and return "", so callers can join their results
 * without handling errors. elxParams and elxI18N build JavaScript assignments from a lookup
 * function. css wraps any string as a UTF-8 text/css response.
 */
package ambience.cms.designer

import ambience.api.I18NAPI
import ambience.cms.Lenses.{OnLoadScript, Style}
import ambience.cms.designer.runtime.{ItemRenderer, PageSystem}
import ambience.cms.item.CSSMap
import com.alvator.arch.{DataBytes, Elixir, LoggingHelper2}
import com.alvator.gravity.ContentType
import com.alvator.gravity.Gravity.Headers
import com.alvator.gravity.GravityResponse
import com.alvator.webserver.I18N.Language
import io.circe.Json
import monix.eval.Task

object PageUtil extends LoggingHelper2 {

  /**
   * Lazy, so the I18NAPI lookup happens on first use, not when the object is initialised.
   */
  lazy val i18N: I18NAPI = Elixir.get[I18NAPI]
  val CSS = ContentType("text/css", Some("utf-8")).asHeader

  def getPageCSS(id: String, json: Json): String = {
    PageSystem.load(id, json) match {
      case Left(err) =>
        log.error(err.getMessage)
        ""
      case Right(ps) =>
        // Each item may produce several CSS maps. Maps with no entries are dropped, and each
        // remaining map becomes one id rule, joined by newlines.
        ps.items.map { pi =>
          ItemRenderer.buildCSSMaps(pi)
        }.flatten.filter(_.map.nonEmpty).map(fmtCSS).mkString("","\n","")
    }
  }

  /**
   * For example, itemId "hero" with map color -> red gives "#hero {", " color : red;", "}" on
   * three lines.
   */
  def fmtCSS(cssMap: CSSMap): String = {
    s"""#${cssMap.itemId} {
      |${cssMap.map.map { case (key, v) => s" $key : $v;" }.mkString("\n")}
      |}""".stripMargin
  }

  def getCSS(id: String, json: Json): String = {
    PageSystem.load(id, json) match {
      case Left(err) =>
        log.error(err.getMessage)
        ""
      case Right(ps) => ps.root match {
        case Some(pi) =>
          // A root with no Style value gives "". The result is trimmed, so surrounding blank lines
          // are dropped.
          Style.getOption(pi.json).getOrElse("").trim
        case None =>
          log.error(s"root not found for id:$id")
          ""
      }
    }
  }

  def onLoad(id: String, json: Json): String = {
    PageSystem.load(id, json) match {
      case Left(err) =>
        log.error(err.getMessage)
        ""
      case Right(ps) => ps.root match {
        case Some(pi) =>
          OnLoadScript.getOption(pi.json).getOrElse("").trim
        case None =>
          log.error(s"root not found for id:$id")
          ""
      }
    }
  }

  def authStyle(isAuth: Boolean): String = {
    if (isAuth) {
      s"""
        |.cms-auth-hidden{ display: none !important;}
        |.cms-auth-shown{ display: block !important;}
        |""".stripMargin
    } else {
      s"""
        |.cms-auth-hidden{ display: block !important;}
        |.cms-auth-shown{ display: none !important;}
        |""".stripMargin
    }
  }

  def elxParams(elxParams: PartialFunction[String, String]): String = {
    // The looked-up value is inserted as-is as a JavaScript expression. A missing key falls back
    // to the literal "{};".
    s"""
       |elx.parameters = ${elxParams.lift("elx-parameters").getOrElse("{};")};
       |""".stripMargin.trim
  }

  def elxI18N(elxParams: PartialFunction[String, String]): String = {
    s"""
       |elx.i18n = ${elxParams.lift("i18n:cms-site").getOrElse("{};")};
       |""".stripMargin.trim
  }

  def css(s: String): GravityResponse = {
    GravityResponse(headers = Headers(CSS), body = DataBytes(s))
  }

  def loadTranslations(lang: Language, i18NCategory: String): Task[I18NAPI.Result] = {
    // An empty category skips the translation service and returns at once a result with an empty
    // translation map.
    if (i18NCategory.nonEmpty) {
      i18N.loadTranslations(I18NAPI.Language(lang), I18NAPI.Category(i18NCategory))
    } else
      Task.now(I18NAPI.Result(I18NAPI.Language(lang), I18NAPI.Category(""), Map.empty, 0L))
  }

}
