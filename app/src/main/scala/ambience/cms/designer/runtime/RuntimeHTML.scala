/*
 * Renders a stored template or page document into a virtual DOM node wrapped in a monix Task. Each
 * build method loads the PageSystem through PageSystemHelper, fills a DefaultLayoutContext for its
 * mode and renders the system's root item with ItemRenderer. A load failure, a missing root or an
 * empty render result falls back to one of three fixed message elements built with Task.now.
 */
package ambience
package cms
package designer
package runtime

import cats.syntax.either._
import com.alvator.arch.LoggingHelper2
import com.alvator.vdom._
import monix.eval.Task
import org.mongodb.scala.bson.collection.immutable.Document
import IncludesHelper.Includes

object RuntimeHTML extends LoggingHelper2 {
  def buildTemplate(includes: Includes, templateDoc: Document, pages: List[Page]): Task[VNode] =
    PageSystemHelper.loadTemplate(templateDoc).fold(
      err => {
        log.error(s"Can't parse document as Template PageSystem: $err")
        invalidTemplateT
      },
      pageSystem => {
        log.info("Rendering template")
        // Template mode has no template system, empty site and group maps, an empty group name and
        // URL prefix, and no group pages; only the full page list is passed.
        val cxt = DefaultLayoutContext(
          isTemplate = true,
          isDesignTime = true,
          pageSystem = pageSystem,
          templateSystemOpt = None,
          isTemplateOnly = true,
          isRuntime = true,
          includes = includes,
          siteMap = Map.empty,
          groupMap = Map.empty,
          group = "",
          groupUrlPrefix = "",
          pageInfoList = pages,
          groupPageInfoList = Nil
        )
        // An absent root and a render result of None both yield the "Page not found" element.
        pageSystem.root.flatMap { pi =>
          ItemRenderer.render(cxt, pi)
        }.map { _.map(_.toVNode)
        }.getOrElse(notFoundT)
      }
    )

  def buildPage(
                 includes: Includes,
                 doc: Document,
                 groupName: String,
                 groupUrlPrefix: String,
                 pages: List[Page],
                 groupPages:
                 List[Page],
                 groupMap: Map[GroupId, GroupName],
                 optTemplateDoc: Option[Document]
               ): Task[VNode] =
    PageSystemHelper.loadPage(doc, optTemplateDoc).fold(
      errMsg => invalidPageT,
      { case (sys, tsysOpt) =>
        // Page mode carries the augmented page system and, when a template loaded, the template
        // system. It also takes the group name, URL prefix, group map and the group's own page
        // list.
        val cxt: LayoutContext = DefaultLayoutContext(
          isTemplate = false,
          isDesignTime = true,
          pageSystem = sys,
          templateSystemOpt = tsysOpt,
          isTemplateOnly = false,
          isRuntime = true,
          includes = includes,
          siteMap = Map.empty,
          groupMap = groupMap,
          group = groupName,
          groupUrlPrefix = groupUrlPrefix,
          pageInfoList = pages,
          groupPageInfoList = groupPages
        )
        log.info("Rendering page")
        sys.root.flatMap { pi =>
          ItemRenderer.render(cxt, pi)
        }.map { _.map(_.toVNode)
        }.getOrElse(notFoundT)
      }
    )

  val notFoundT: Task[VElement] = Task.now(VElement("div", children = Vector(VText("Page not found"))))
  val invalidPageT: Task[VElement] = Task.now(VElement("div", children = Vector(VText("Invalid page"))))
  val invalidTemplateT: Task[VElement] = Task.now(
    VElement("div", children = Vector(VText("Invalid template")))
  )
}
