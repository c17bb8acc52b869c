/*
 * Builds link strings for pages and stored resources, each starting with the literal text
 * ${elx-url-prefix}, which is not interpolated because those literals have no s prefix. fixUrl
 * picks a page URL form from the context's design-time and runtime flags. fixResourceUrl picks a
 * folder from the same context and appends the store, category and name path that getPath reads
 * from resource JSON.
 */
package ambience.cms.designer.runtime.item

import ambience.cms._
import ambience.cms.designer.runtime.LayoutContext
import ambience.module.ProjectConfig
import com.alvator.arch.Elixir
import io.circe.Json

object URLUtil {
  sealed trait ResourceType
  object ResourceType {
    case object CSS extends ResourceType
    case object JS extends ResourceType
    case object Image extends ResourceType
    case object Zip extends ResourceType
    case object Other extends ResourceType

    def getFolder(rt: ResourceType): String =
      rt match {
        case CSS   => "style"
        case JS    => "js"
        case Image => "images"
        case Zip   => "lib"
        case Other => "other"
      }
  }

  /**
   * Read from ProjectConfig on first access only.
   */
  lazy val prefix: String = Elixir.get[ProjectConfig].WebURL

  def fixUrl(cxt: LayoutContext, page: Page): String = {
    val group = cxt.groupMap.get(GroupId(page.group)).map(_.value).getOrElse("")

    // Group folder and version appear only when both flags hold: group "g", page "home", version 3
    // gives ${elx-url-prefix}/g/home-v3.html.
    if (cxt.isDesignTime && cxt.isRuntime) {
      val u = s"$group/${page.urlPageName}-v${page.version}.html"
      "${elx-url-prefix}/" + Util.fixURLSlashes(u)
    } else {
      Util.fixURLSlashes("${elx-url-prefix}/" + page.urlPageName + ".html")
    }
  }

  def fixResourceUrl(cxt: LayoutContext, rt: ResourceType)(json: Json): String = {
    val folder = ResourceType.getFolder(rt)
    // At design time the rt folder is ignored in favour of the fixed resource/folder path.
    if (cxt.isDesignTime) {
      "${elx-url-prefix}/resource/folder/" + getPath(json)
    } else {
      "${elx-url-prefix}" + s"/$folder/" + getPath(json)
    }
  }

  def getPath(json: Json): String = {
    val s = Lenses.Resource.store(json).getOrElse("").trim
    val c = Lenses.Resource.category(json).getOrElse("").trim
    val n = Lenses.Resource.name(json).getOrElse("").trim

    // An empty category drops its segment: store "s1", name "a.png" gives "s1/a.png".
    if (c.isEmpty)  s"$s/$n" else s"$s/$c/$n"
  }
}
