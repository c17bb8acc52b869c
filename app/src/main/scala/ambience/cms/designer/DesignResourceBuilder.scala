/*
 * Turns the resource arrays of a design JSON into HTML stylesheet link tags and script tags. Each
 * list method reads one array through a lens and treats a missing array as empty. Stored resources
 * get a path under cms-designer built by getPath and getFolder, while external ones keep their
 * URL.
 */
package ambience.cms.designer

import ambience.cms.Lenses._
import ambience.cms.ResourceType
import ResourceType._
import io.circe.Json

object DesignResourceBuilder {
  private val resourceBasePath = "cms-designer"

  def cssList(json: Json): List[String] = {
    (CSS.arr getOption json getOrElse Vector.empty).toList map getPath map link
  }
  def externalCssList(json: Json): List[String] = {
    (ExternalCSS.arr getOption json getOrElse Vector.empty).toList flatMap (URL getOption _) map link
  }
  def jsHeadList(json: Json): List[String] = {
    (JS.arr getOption json getOrElse Vector.empty).toList flatMap getJSPath map script
  }
  def jsBodyList(json: Json): List[String] = {
    (JSBody.arr getOption json getOrElse Vector.empty).toList flatMap getJSPath map script
  }

  /**
   * Store scripts get a built path and external scripts get their URL, or the literal Error if no
   * URL is found. Any other type gives None, which the callers' flatMap drops.
   */
  def getJSPath(json: Json): Option[String] = {
    ResourceType getType json match {
      case JsCmsStore => Some(getPath(json))
      case JsCmsExternal => Some(Resource.URLJsonOptions getOption json getOrElse "Error")
      case _ => None
    }
  }

  /**
   * Each missing part becomes an empty string after trimming, and an empty category is left out of
   * the path. For example, store s1 and name a.css with no category give
   * cms-designer/style/s1/a.css.
   */
  def getPath(json: Json): String = {
    val s = (Resource.store(json) getOrElse "").trim
    val c = (Resource.category(json) getOrElse "").trim
    val n = (Resource.name(json) getOrElse "").trim
    val folder = getFolder(n)
    if (c.isEmpty)
      s"$resourceBasePath/$folder/$s/$n"
    else
      s"$resourceBasePath/$folder/$s/$c/$n"
  }

  /**
   * Only the text after the last dot counts, and the match is exact, so a.PNG goes to other, as
   * does any name without a dot.
   */
  def getFolder(name: String): String = name.lastIndexOf(".") match {
    case -1 => "other"
    case idx =>
      val ext = (name substring idx).stripPrefix(".")
      ext match {
        case "css" => "style"
        case "zip" => "lib"
        case s if imageExts contains s => "images"
        case _ => "other"
      }
  }

  val imageExts = List("png", "gif", "jpeg")
  def link(href: String): String = s"""<link rel="stylesheet" type="text/css" href="$href" >"""
  def script(src: String): String = s"""<script type="text/javascript" charset="utf8" src="$src" ></script>"""
}
