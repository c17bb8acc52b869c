/*
 * Replaces the "jsonOptions" resource name held in an image's JSON with its counterpart from a map
 * of old to new names. Each public method reads the name at one location, looks it up in the map
 * and writes the mapped name back. If the location is missing or the name has no entry, the JSON
 * comes back unchanged. Toggle panels apply this to image1 and then image2.
 */
package ambience.cms.management
package `import`

import com.alvator.arch.LoggingHelper2
import io.circe.Json
import io.circe.generic.auto._
import resources.ResourcesManager.StoreCategoryName
import com.alvator.json.JsonLens._

object ImageUpdater extends LoggingHelper2 {

  // Lenses onto the "jsonOptions" resource reference at the different image locations
  val RootJsonOptionsLens =
    root.selectDynamic("jsonOptions").as[StoreCategoryName]

  val ImageJsonOptionsLens =
    root.selectDynamic("image").selectDynamic("jsonOptions").as[StoreCategoryName]

  val Image1JsonOptionsLens =
    root.selectDynamic("image1").selectDynamic("jsonOptions").as[StoreCategoryName]

  val Image2JsonOptionsLens =
    root.selectDynamic("image2").selectDynamic("jsonOptions").as[StoreCategoryName]

  def updateImage(json: Json, scnMap: Map[StoreCategoryName, StoreCategoryName]): Json = {

    // Logs whenever a name is found, even when the map lacks it, so the log then shows None and
    // the JSON is left as it was.
    RootJsonOptionsLens.getOption(json).flatMap { scn =>
      val scnOpt = scnMap.get(scn)
      log.info(s"Updating image page resource=$scnOpt")
      scnOpt.map(RootJsonOptionsLens.replace(_)(json))
    }
    .getOrElse(json)
  }

  def updateTextImage(json: Json, scnMap: Map[StoreCategoryName, StoreCategoryName]): Json =
    updateByImagePath("text image", json, scnMap)

  def updateColumnHeadingImage(json: Json, scnMap: Map[StoreCategoryName, StoreCategoryName]): Json =
    updateByImagePath("column heading image", json, scnMap)

  def updateStepImageMenuPanelImage(json: Json, scnMap: Map[StoreCategoryName, StoreCategoryName]): Json =
    updateByImagePath("step image menu panel", json, scnMap)

  /**
   * Serves the text, column heading and step image menu panel updaters alike; the name argument
   * only changes the log message.
   */
  private def updateByImagePath(name: String, json: Json, scnMap: Map[StoreCategoryName, StoreCategoryName]): Json = {

    ImageJsonOptionsLens.getOption(json).flatMap { scn =>
      val scnOpt = scnMap.get(scn)
      log.info(s"Updating $name page resource=$scnOpt")
      scnOpt.map(ImageJsonOptionsLens.replace(_)(json))
    }
    .getOrElse(json)
  }

  def updateTogglePanelImage(json: Json, scnMap: Map[StoreCategoryName, StoreCategoryName]): Json = {

    val json1 = Image1JsonOptionsLens.getOption(json).flatMap { scn =>
      val scnOpt = scnMap.get(scn)
      log.info(s"Updating toggle image1 image page resource=$scnOpt")
      scnOpt.map(Image1JsonOptionsLens.replace(_)(json))
    }
    .getOrElse(json)

    // Works on json1, so any image1 replacement is kept: when both names are mapped, the result
    // has both replaced.
    Image2JsonOptionsLens.getOption(json1).flatMap { scn =>
      val scnOpt = scnMap.get(scn)
      log.info(s"Updating toggle image2 image page resource=$scnOpt")
      scnOpt.map(Image2JsonOptionsLens.replace(_)(json1))
    }
    .getOrElse(json1)
  }
}
