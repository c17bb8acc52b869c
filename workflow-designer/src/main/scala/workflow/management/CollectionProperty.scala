/*
 * Extends the text property with collection suggestions that follow the database set elsewhere in
 * the same JSON. Both load and update read the database through dbLens, and they swap the
 * suggestions only when it differs from the one remembered in dbOpt.
 */
package workflow
package management

import com.alvator.jquery.jQuery2Ext
import com.alvator.ui.properties.*
import com.alvator.ui.properties.Property.*
import io.circe.Json
import monocle.POptional

class CollectionProperty(
                          ps: PropertySheet,
                          label: String,
                          dbdefMap: Map[String, List[String]],
                          dbLens: POptional[Json, Json, String, String],
                          loadFN: LoadFN[String],
                          saveFN: SaveFN[String]
                        ) extends DataListProperty(ps, label, Nil, loadFN, saveFN)
  with DependentProperty:

  def this(
            ps: PropertySheet,
            label: String,
            dbdefMap: Map[String, List[String]],
            dbLens: POptional[Json, Json, String, String],
            lens: POptional[Json, Json, String, String]
          ) =  this(ps, label, dbdefMap, dbLens, loadFN(lens, ""), saveFN(lens))

  /**
   * Database last seen by update or whose collections are currently suggested, or None until a
   * database is seen.
   */
  private var dbOpt: Option[String] = None

  override def load(json: Json): Unit =
    val newValue = loadFN(json)
    if newValue != currentValue then field.value(newValue).unit

    setCollectionsDataList(json)

  /**
   * Nothing changes when the database is missing or not in dbdefMap, so the earlier suggestions
   * and dbOpt stay as they were.
   */
  def setCollectionsDataList(json: Json): Unit =
    for
      db <- dbLens.getOption(json)
      cs <- dbdefMap.get(db)
    do
      if Some(db) != dbOpt then
        dbOpt = Some(db)
        setChoices(cs)

  def update(json: Json): DependentProperty.Result =
    dbLens.getOption(json)
      .map { db =>
        if Some(db) == dbOpt then DependentProperty.Result(json, false)
        else
          setCollectionsDataList(json)
          dbOpt = Some(db)
          field.value("")
          DependentProperty.Result(json, true)
      }.getOrElse(DependentProperty.Result(json, false))
