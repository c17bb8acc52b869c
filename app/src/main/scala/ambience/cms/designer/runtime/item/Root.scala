package ambience.cms.designer.runtime.item

import com.alvator.arch.LoggingHelper2
import com.alvator.vdom.mutable.VElement
import monix.eval.Task
import io.circe.Json
import ambience.cms.Lenses._
import ambience.cms.PageItem
import ambience.cms.designer.runtime.{ItemRenderer, LayoutContext}
import ambience.cms.designer.runtime.ItemRenderer.appendChildren
import ambience.cms.designer.runtime.item.URLUtil.{ResourceType, fixResourceUrl}
import ambience.cms.item.RootBase

/**
  * Renderer for Root CMS Item
  */
object Root extends ItemRenderer with RootBase with LoggingHelper2 {

  /**
    * Primary render routine for item
    *
    * @param cxt Layout Context
    * @param pi item
    * @return Promise of Virtual Element
    *
    */
  override def render(cxt: LayoutContext, pi: PageItem): Task[VElement] = {
    val headTask = Task {
      val holder = buildNoStyle(cxt, pi)
      // Head order is base, CSS includes, item CSS, page stylesheet, then head scripts; the page
      // stylesheet comes after the item CSS, so its rules win ties in the cascade.
      val res =
        List(base()) ++
        cssResources(cxt, pi) ++ List(link(cssURL(cxt))) ++
        scriptHeadResources(cxt, pi)
      res.foreach(_ appendTo holder.header)
      holder
    }
    for {
      holder <- headTask
      // Body scripts are appended before the children, so they precede them in the body.
      _ <- Task(scriptBodyResources(cxt, pi).map(_ appendTo holder.body))
      _ <- appendChildren(cxt, cxt.pageSystem.children(pi), holder.body)
    } yield holder.parent
  }

  /**
    * JavaScript URL for this Item
    * @param cxt layout context
    * @return String representing URL
    */
  def jsURL(cxt: LayoutContext): String =
    cxt.currentPage match {
      case Some(page) =>
        // Design-time URLs carry the page version; runtime URLs do not.
        if (cxt.isDesignTime)
          s"cms-runtime/js/${cxt.group}/${page.urlPageName}-v${page.version}.js"
        else s"$${elx-url-prefix}/${page.urlPageName}.js"
      // With no current page, the template preview file is keyed by the page system id.
      case None => s"cms-runtime/template-preview/js/${cxt.pageSystem.id}.js"
    }

  /**
    * CSS URL for this item
    *
    * @param cxt Layout context
    * @return String representing URL
    */
  def cssURL(cxt: LayoutContext):String = {
    cxt.currentPage match {
      case Some(page) =>
        if (cxt.isDesignTime)
          s"cms-runtime/style/${cxt.group}/${page.urlPageName}-v${page.version}.css"
        else s"$${elx-url-prefix}/${page.urlPageName}.css"
      case None => s"cms-runtime/template-preview/style/${cxt.pageSystem.id}.css"
    }
  }

  /**
    *  Any attributes that will go on the HTML (eg dir, lang)
    * @param html the HTML element
    */
  override def applyHTMLAttributes(html: VElement): Unit =
    html.attr("dir", "@ELX_CMS_I18N_DIR@").attr("lang", "@ELX_CMS_I18N_LANG@")

  /**
    * List of Resources required by this item for the HEADER
    *
    * @param cxt Layout Context
    * @param pi item
    * @return
    */
  def cssResources(cxt: LayoutContext, pi: PageItem): List[VElement] =
    cxt.includes.css.map(i=>link(i.getPath)) ++ getExternalList(pi.json) ++ doLinks(cxt, getList(pi.json).distinct)

  /**
    * Make a link element (suitable for CSS)
    * @param href URL Path
    * @return
    */
  def link(href: String): VElement = VElement("link").attr("href", href).attr("type", "text/css").attr("rel", "stylesheet")

  /**
    * List of resources for BODY
    *
    * @param cxt Layout Context
    * @param pi item
    * @return
    */
  def scriptBodyResources(cxt: LayoutContext, pi: PageItem): List[VElement] = {
    // distinct compares whole JSON values, so entries differing in any field are both kept.
    val sh = JSBody.arr.getOption(pi.json).getOrElse(Vector.empty).toList.distinct.map(buildJSPath(_, cxt)).map(script)
    // The page script goes last so it runs after the includes and item scripts.
    cxt.includes.js.filterNot(_.isHead).map(i=>script(i.path)) ++ sh ++ List(script(jsURL(cxt)))
  }

  /**
    * List of resources for HEAD
    * @param cxt Layout Context
    * @param pi item
    * @return
    */
  def scriptHeadResources(cxt: LayoutContext, pi: PageItem): List[VElement] =
    cxt.includes.js.filter(_.isHead).map(i=>script(i.path)) ++ getHeadElements(cxt, pi.json)

  /**
    * Make a script element
    * @param src Path to script
    * @return
    */
  def script(src: String): VElement = VElement("script").attr("src", src).attr("type", "text/javascript")

  /**
    * Build a path for a JS json element
    * @param json the JSON
    * @param cxt Layout Context
    * @return
    */
  def buildJSPath(json: Json, cxt: LayoutContext): String =
    Type.getOption(json) match {
      case Some("js-cms-external") => Resource.URLJsonOptions.getOption(json).getOrElse("Error")
      case Some("js-cms-store") => fixResourceUrl(cxt, ResourceType.JS)(json)
      // Unknown or missing types yield the literal src "Error" rather than dropping the element.
      case _ => "Error"
    }

  private def getList(json: Json) = CSS.arr.getOption(json).getOrElse(Vector.empty).toList

  private def getExternalList(json: Json): List[VElement] =
    // Entries without a URL are dropped silently, and duplicates are not removed here.
    ExternalCSS.arr.getOption(json).getOrElse(Vector.empty).toList.flatMap(URL.getOption).map(link)

  private def doLinks(cxt: LayoutContext, list: List[Json]): List[VElement] =
    list.map(fixResourceUrl(cxt, ResourceType.CSS)).map(link)

  private def getHeadElements(cxt: LayoutContext, json: Json): List[VElement] =
    JS.arr.getOption(json).getOrElse(Vector.empty).toList.distinct.map(buildJSPath(_, cxt)).map(script)

}
