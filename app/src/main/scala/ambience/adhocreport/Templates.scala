/*
 * Builds the JSON skeleton of a new ad hoc report: version 1, enabled, owned by the user's id and
 * tied to a dataset and workgroups. Fields, roles, filters, groups and sort fields start empty,
 * with default palette and layout settings. The document is logged before it is returned.
 */
package ambience.adhocreport

import com.alvator.arch.LoggingHelper2
import ambience.module.UserDB.User
import io.circe.Json

object Templates extends LoggingHelper2 {

  val EmptyArray: Json = Json.fromValues(List.empty)

  val EmptyObject: Json = Json.fromFields(List.empty)

  /**
   * Workgroups go into the "workgroups" array in the order given; an empty list gives an empty
   * array.
   */
  def blankAdhocReport(user: User, name: AdhocReportName, dataset: String, workgroups: List[Json]): Json =  {

    val ret = Json.fromFields(List(
      "version" -> Json.fromInt(1),
      "name" -> Json.fromString(name.value),
      "owner" -> Json.fromString(user.id),
      "dataset" -> Json.fromString(dataset),
      "access" -> Json.fromFields(List(
        "roles" -> EmptyArray
      )),
      "enabled" -> Json.fromBoolean(true),
      "fields" -> Json.arr(),
      "settings" -> Json.obj(
        "palette" -> Json.fromString(""),
        "data" -> Json.obj(
          "filters" -> Json.arr(),
          "groups" -> Json.arr(),
          "fields" -> Json.arr()
        ),
        "layout" -> Json.obj(
          "display" -> Json.fromString("50"),
          "layoutType" -> Json.fromString("block"),
          "theme" -> Json.fromString("theme 1")
        )
      ),
      "sortFields" -> Json.arr(),
      "workgroups" -> Json.arr(workgroups: _*)
    ))

    log.info("Blank Ad Hoc Report: " + ret.spaces2)

    ret
  }
}
