/*
 * Builds circe JSON fragments for CMS item properties: shared empty-string fields, style key/value
 * pairs with default values, and a defaultProps helper that combines them into a base item object.
 * It also reads and writes nested values by dot-separated path, and encodes page parameters for
 * the CMS runtime. Circe Json values are immutable, so the vals can be reused in every object.
 */
package ambience.cms

import io.circe._
import io.circe.syntax._
import com.alvator.coredata.JsonProcessor._

object JsonUtils {
  val EmptyArray      = Json.fromValues(Nil)
  val EmptyObject     = Json.obj()
  val EmptyJsonString = Json.fromString("")
  val EmptyJsonObject = Json.fromFields(Nil)
  val HrefObject      = Json.obj("type" -> Json.fromString("external"), emptyStringField("value"))
  val EmptyDataset    = emptyStringField("dataset")
  val EmptyId         = emptyStringField("id")
  val EmptyHTML       = emptyStringField("html")
  val EmptyText       = emptyStringField("text")
  val EmptyLabel      = emptyStringField("label")

  val EmptyCSSClass       = emptyStringField("cssClass")
  val EmptyCSSClasses     = emptyStringField("cssClasses")
  val EmptyURL            = emptyStringField("url")
  val IsItemTemplateFalse = "isItemTemplate" -> Json.False
  val EmptyTitle          = emptyStringField("title")
  val EmptyDesc           = emptyStringField("description")
  val EmptyGroup          = emptyStringField("group")
  val EmptySource         = emptyStringField("source")
  /**
   * A def rather than a val, so each call draws a fresh random UUID and two items built with it
   * get different values.
   */
  def UUID(field: String) = field -> Json.fromString(java.util.UUID.randomUUID().toString)

  def JsonOptions(fields: (String, Json)*) = "jsonOptions" -> Json.obj(fields: _*)

  def WidthStr(w: String = "auto")  = "width" -> Json.fromString(w)
  def Icon(icon: String = "")       = "icon" -> Json.fromString(icon)
  def Title(title: String = "")     = "title" -> Json.fromString(title)
  def MaxWidthStr(w: String = "none")  = "maxWidth" -> Json.fromString(w)
  def MinWidthStr(w: String = "auto") = "minWidth" -> Json.fromString(w)
  def MaxHeightStr(w: String = "none") = "maxHeight" -> Json.fromString(w)
  def MinHeightStr(w: String = "auto") = "minHeight" -> Json.fromString(w)
  def PaddingTopStr(w: String)      = "paddingTop" -> Json.fromString(w)
  def PaddingRightStr(w: String)    = "paddingRight" -> Json.fromString(w)
  def PaddingBottomStr(w: String)   = "paddingBottom" -> Json.fromString(w)
  def PaddingLeftStr(w: String)     = "paddingLeft" -> Json.fromString(w)
  def MarginTopStr(w: String)       = "marginTop" -> Json.fromString(w)
  def MarginRightStr(w: String)     = "marginRight" -> Json.fromString(w)
  def MarginBottomStr(w: String)    = "marginBottom" -> Json.fromString(w)
  def MarginLeftStr(w: String)      = "marginLeft" -> Json.fromString(w)
  def HeightStr(h: String = "auto") = "height" -> Json.fromString(h)

  /**
   * The vals above call this while the object initialises, which works only because
   * EmptyJsonString is declared before them; moving it below would pair those fields with null.
   */
  def emptyStringField(field: String) = field -> EmptyJsonString
  def defaultCSP()                    = "csp" -> Json.fromString("full")

  def ItemType(t: String) = "itemType" -> Json.fromString(t)

  val EmptyRootOnloadScript = emptyStringField("onloadScript")
  val EmptyI18NProperties   = emptyStringField("i18nList")
  val EmptyCSP              = emptyStringField("csp")

  // The following fields are used to inject resources into the build webpage
  val EmptyRootStyle = emptyStringField("style")

  /**
   * Starts with four empty arrays, one for each resource kind, for callers to fill.
   */
  val EmptyRootResources = "resources" -> Json.obj("css" -> Json.arr(), "js" -> Json.arr(), "jsBody" -> Json.arr(), "externalCss" -> Json.arr())

  //these fields are common to all resources used by server to locate resource
  val ResourceFields = List("store" -> EmptyJsonString, "category" -> EmptyJsonString, "name" -> EmptyJsonString)
  /**
   * Produces "jsonOptions" -> {"store": "", "category": "", "name": ""}.
   */
  val EmptyResourceOptions = JsonOptions(ResourceFields: _*)
  val EmptySeperator       = JsonOptions("seperator" -> Json.fromInt(0))
  val EmptyValue           = emptyStringField("value")
  val Publish              = "publish"   -> Json.True

  def Flex(value: String) = "flex" -> Json.fromString(value)

  /**
   * deepMerge lets the caller's fields override the defaults and merges nested objects. For
   * example, defaultProps("text", "id" -> "a") keeps cssClass "", publish true and isItemTemplate
   * false but sets id to "a".
   */
  final def defaultProps(itemType: String, fields: (String, Json)*) =
    Json.obj(ItemType(itemType), EmptyId, EmptyCSSClass, Publish, IsItemTemplateFalse).deepMerge(Json.fromFields(fields))

  /**
   * Splits the path on dots, so "a.b.c" descends through a, then b, then c.
   */
  def getJson(json: Json, id: String): Option[Json] =
    getJson(json.hcursor, id.split('.').toList)

  /**
   * Steps down one field per call; a missing field leaves a failed cursor whose focus is None, so
   * any broken link yields None.
   */
  @scala.annotation.tailrec
  def getJson(c: ACursor, path: List[String]): Option[Json] = {
    path match {
      case Nil           => c.focus
      case head :: tail  => getJson(c.downField(head), tail)
    }
  }

  /**
   * Runs a JsonProcessor Extend built from the path's parent, the full id and the value against
   * json, and returns the resulting Json.
   */
  def setJson(json: Json, id: String, value: Json): Json = {
    val path = JsonPath(id)
    run(Extend(path.parent, id, value))(json)
  }

  def elxCmsJson(p: Option[ambience.cms.Page], htmlTemplatePath: String, runtime: Boolean, asPublic: Option[Boolean]): io.circe.Json = {
    import CMSParams._
    import io.circe.generic.auto._
    // Without a page, both name and path are empty strings. A page whose urlPageName is "about"
    // gets path "about.html".
    val name = p.map(_.name).getOrElse("")
    val path = p.map(_.urlPageName + ".html").getOrElse("")
    CMSParams(Page (name, path), runtime, htmlTemplatePath, asPublic).asJson
  }
}
