/*
 * Rewrites a root JSON document so that JS, JS-body and CSS entries point to new store category
 * names. Each entry's jsonOptions is read as a store category name and looked up in the given
 * old-to-new map. A matching entry gets the mapped name written back, and any other entry is kept
 * as it is. The three lists are built from the original json, then written into it one after
 * another.
 */
package ambience.cms.management.`import`

import ambience.cms.Lenses
import ambience.cms.management.resources.ResourcesManager.StoreCategoryName
import com.alvator.arch.LoggingHelper2
import com.alvator.json.JsonLens._
import io.circe.Json
import io.circe.generic.auto._
import monocle.Optional

object RootUpdater extends LoggingHelper2 {
  /**
   * getOption yields None when jsonOptions is absent or can't be decoded, so such entries fall
   * through to getOrElse.
   */
  val JsonOptionsLens: Optional[Json, StoreCategoryName] = root.jsonOptions.as[StoreCategoryName]

  def updateRoot(json: Json, scnMap: Map[StoreCategoryName, StoreCategoryName]): Json = {
    val jsList = updateJS(json, scnMap)
    val jsBodyList = updateJSBody(json, scnMap)
    val cssList = updateCSS(json, scnMap)

    List(
      Lenses.JS.arr.replace(jsList),
      Lenses.JSBody.arr.replace(jsBodyList),
      Lenses.CSS.arr.replace(cssList)
    ).foldLeft(json) { case (j, fn) => fn(j) }
  }

  def updateCSS(json: Json, scnMap: Map[StoreCategoryName, StoreCategoryName]): Vector[Json] =
    Lenses.getCSSList(json).map { css =>
      JsonOptionsLens.getOption(css).flatMap { scn =>
        // With map {a -> b}, an entry whose jsonOptions is a becomes b, while one holding c stays
        // unchanged.
        val scnOpt = scnMap.get(scn)
        log.info(s"Updating css page resource=$scnOpt")
        scnOpt.map(JsonOptionsLens.replace(_)(css))
      }.getOrElse(css)
    }.toVector

  def updateJS(json: Json, scnMap: Map[StoreCategoryName, StoreCategoryName]): Vector[Json] =
    Lenses.getJSList(json).map { js =>
      JsonOptionsLens.getOption(js).flatMap { scn =>
        val scnOpt = scnMap.get(scn)
        // Logs for every decodable entry, printing None when the name has no mapping.
        log.info(s"Updating js page resource=$scnOpt")
        scnOpt.map(JsonOptionsLens.replace(_)(js))
      }.getOrElse(js)
    }.toVector

  def updateJSBody(json: Json, scnMap: Map[StoreCategoryName, StoreCategoryName]): Vector[Json] =
    Lenses.getJSBodyList(json).map { js =>
      JsonOptionsLens.getOption(js).flatMap { scn =>
        val scnOpt = scnMap.get(scn)
        log.info(s"Updating js body page resource=$scnOpt")
        scnOpt.map(JsonOptionsLens.replace(_)(js))
      }.getOrElse(js)
    }.toVector
}
