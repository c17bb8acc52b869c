/*
 * Serves the HTML of the designer page for a page or a template, chosen by URL shape: two segments
 * go to the page handler and three to the template handler, whose third segment names the policy.
 * Each handler loads the stored JSON for the uuid segment, turns it into name, csp and
 * resource-list placeholders, and merges them over the id, pType and base values. The merged map
 * is tried before the code loader's lookup when filling "_design.html". A Content-Security-Policy
 * header is then added to the reply.
 */
package ambience.cms.designer

import ambience.cms.Lenses._
import ambience.cms.designer.db.{PageDesignerCodex, TemplateDesignerCodex}
import ambience.gravity.ContentSecurityPolicy
import ambience.module.{ProjectConfig, UserDB}
import com.alvator.arch.{Elixir, LoggingHelper2}
import ambience.gravity.GravityHelper._
import com.alvator.gravity.GravityRoute._
import com.alvator.gravity.{Gravity, GravityResponse, GravitySystem}
import com.alvator.webserver.CodeLoader
import io.circe.Json
import monix.eval.Task

object DesignRoute extends LoggingHelper2 {
  import ambience.module.RouteHelper._

  val id: String = CMSDesignerModule.id

  lazy val prefix: String = Elixir.get[ProjectConfig].WebURL

  def route(user: UserDB.User): Gravity.Handler = {
    GravitySystem.fromRoutes(
      List(
        pathPrefix("*/*/index.html", withModUser(id)(buildPageDesignHtml)),
        pathPrefix("*/*/*/index.html", withModUser(id)(buildTemplateDesignHtml))
      )
    )
  }

  def buildPageDesignHtml(user: UserDB.User): Gravity.Handler =
    // The first segment only sets pType; the data is always loaded as a page, so the template
    // linked from that page supplies the resources.
    seg2 { (dt, uuid) =>
      request =>
        val isTemplate = dt.value == "template"
        val pType = if (isTemplate) "template" else "page"

        // Because "++" lets the right side win on duplicate keys, smap values would override these
        // three entries.
        val lookup = Map("id" -> uuid.value, "pType" -> pType, "base" -> "../../../..")
        val mapT = buildPageSubstitutionMap(user, uuid)
        mapT.flatMap { smap =>
          buildDesignHtml(CMSDesignerModule.codeLoader, id, lookup ++ smap)(user).apply(request)
            .map(res => withCSPHeader(smap, res))
        }
    }

  // The third path segment selects the content security policy.
  def buildTemplateDesignHtml(user: UserDB.User): Gravity.Handler =
    seg3 { (dt, uuid, csp) =>
      request =>
        val isTemplate = dt.value == "template"
        val pType = if (isTemplate) "template" else "page"

        // One more ".." than the page route, matching the extra URL segment.
        val lookup = Map("id" -> uuid.value, "pType" -> pType, "base" -> "../../../../..")
        val mapT = buildTemplateSubstitutionMap(user, uuid)
        mapT.flatMap { smap =>
          buildDesignHtml(CMSDesignerModule.codeLoader, id, lookup ++ smap)(user).apply(request)
            .map(res => withCSPHeader(Map("csp" -> csp.value), res))
        }
    }

  // Falls back to the "full" policy when no csp value is given.
  def withCSPHeader(smap: Map[String, String], res: GravityResponse): GravityResponse = {
    // For example " strict " becomes "strict", while a missing or blank value becomes "full"; a
    // key not found in CSPMap leaves the response without a header.
    val csp = smap.get("csp") match {
      case Some(v) if v.trim.nonEmpty => v.trim
      case _ => "full"
    }
    val cspHeaderOpt = ContentSecurityPolicy.CSPMap.get(csp)
    cspHeaderOpt.map(h => res.withHeader(h)).getOrElse(res)
  }

  def buildDesignHtml(codeLoader: CodeLoader,
                      dir: String,
                      extras: PartialFunction[String, String])
                     (user: UserDB.User): Gravity.Handler =
    // The extras are consulted first, and the code loader's lookup only answers keys the extras do
    // not define.
    request => buildHtml(dir, "_design.html", extras.orElse(lookup(codeLoader, user, request)))(request)

  /**
   * The page dir/name of the web tree with its placeholders filled from lookup; 404 when absent.
   */
  def buildHtml(dir: String, name: String, lookup: PartialFunction[String, String]): Gravity.Handler =
    request => Task {
      Elixir.get[com.alvator.webserver.WebReply]
        .buildHtml(s"$dir/$name", com.alvator.webserver.I18N.getAcceptLanguage(request), lookup)
        .map(GravityResponse.html)
        .getOrElse(Gravity.NotFoundResponse)
    }

  def buildTemplateSubstitutionMap(user: UserDB.User,
                                   uuid: Gravity.Segment): Task[Map[String, String]] =
    TemplateDesignerCodex.load(user, uuid.value).map {
      // On a load failure the map is empty, so every placeholder falls through to the code
      // loader's lookup.
      case Left(msg) =>
        log error msg
        Map.empty[String, String]

      case Right(json) =>
        val name = Name.getOption(json).getOrElse("")
        Map("name" -> name) ++ buildSubstitutionMap(json)
    }

  def buildPageSubstitutionMap(user: UserDB.User,
                               uuid: Gravity.Segment): Task[Map[String, String]] =
    PageDesignerCodex.load(user, uuid.value).flatMap {
      case Right(json) =>
        val name = Name.getOption(json).getOrElse("")
        val csp = CSP.getOption(json).getOrElse("")
        // Name and csp come from the page, while the resource lists come from the template it
        // names.
        Template.getOption(json) match {
          case Some(template) if template.nonEmpty =>
            TemplateDesignerCodex.loadByName(user, template).map {
              // If the template fails to load, the page's name and csp are dropped too, so the
              // header falls back to "full".
              case Left(msg) =>
                log error msg
                Map.empty[String, String]

              case Right(json) =>
                Map("name" -> name, "csp" -> csp) ++ buildSubstitutionMap(json)
            }

          case _ =>
            Task {
              Map("name" -> name, "csp" -> csp) ++ buildEmptySubstitutionMap
            }
        }

      case Left(msg) =>
        Task {
          log error msg
          Map.empty[String, String]
        }
    }

  def buildSubstitutionMap(json: Json): Map[String, String] =
    (for {
      items <- Items.getOption(json)
      // Only the first item whose type is "root" is used; without items or a root the result is
      // empty.
      root <- items.find(j => ItemType.getOption(j).contains("root"))
    } yield {
      Map(
        "css" -> DesignResourceBuilder.cssList(root).mkString("\n"),
        "external-css" -> DesignResourceBuilder.externalCssList(root).mkString("\n"),
        "js-head" -> DesignResourceBuilder.jsHeadList(root).mkString("\n"),
        "js-body" -> DesignResourceBuilder.jsBodyList(root).mkString("\n")
      )
    }).getOrElse(Map.empty)

  def buildEmptySubstitutionMap: Map[String, String] =
    // Defining the keys as blank stops them from falling through to the code loader's lookup.
    Map("css" -> "", "external-css" -> "", "js-head" -> "", "js-body" -> "")
}
