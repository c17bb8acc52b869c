/*
 * Lists and looks up the dashboard views a given user may see, reading dashboard documents through
 * the user's access filter. run fetches enabled, named dashboards sorted by name and turns each
 * into a choice listing its view titles, dropping dashboards that have none. getChosenView fetches
 * one dashboard by name and returns the view entry whose title matches, along with its width and
 * height. Both walk each document as JSON: pages, then each page's views array, then each entry's
 * view.
 */
package ambience.dashboards

import ambience.codex.URFilter
import ambience.dashboards.DashboardViewChoices.Chosen
import ambience.module.UserDB
import com.alvator.codex.{CodexFilter, CodexFindOptions}
import com.alvator.mongodb.BsonTransform
import io.circe.Json
import monix.eval.Task
import org.mongodb.scala.bson.{BsonBoolean, BsonString}
import org.mongodb.scala.bson.collection.immutable.Document

class DashboardViewChoices(user: UserDB.User) {

  def run(): Task[List[DashboardViewChoice]] =
    // The access filter is joined to the other conditions with And, so a dashboard the user cannot
    // access is never listed, even if it is enabled.
    URFilter.accessFilterT(user).flatMap { filter =>
      val filters = CodexFilter.And(filter, CodexFilter.Exists("name"), CodexFilter.Eq("enabled", BsonBoolean(true)))
      Collections.dashboardsT.flatMap {
        _.findO(filters, CodexFindOptions.sorts(CodexFindOptions.Ascending("name"))).toListL
      }.map(docs => docs.flatMap(buildChoice))
    }

  def buildChoice(doc: Document): Option[DashboardViewChoice] =
    doc.get[BsonString]("name").flatMap { name =>
      val titles = getViewTitles(doc)
      // A named dashboard with no usable titles yields None, and the flatMap in run drops it.
      if (titles.nonEmpty) Some(DashboardViewChoice(name.getValue, titles))
      else None
    }

  def getViewTitles(doc: Document): List[String] = {
    val json = BsonTransform.toJson(doc.toBsonDocument)
    val titles =
      for {
        pages <- json.hcursor.downField("pages").focus.flatMap(_.asObject).toList
        views <- pages.values.flatMap {
          _.hcursor.downField("views").focus.flatMap(_.asArray)
        }
        title <- views.flatMap { _.hcursor.downField("view").downField("title").focus.flatMap(_.asString) }
      } yield title

    // Titles gathered across pages are cleaned here, so ["B", "A", "B", ""] becomes ["A", "B"].
    titles.filter(_.nonEmpty).distinct.sorted
  }

  def getChosenView(dashboard: String, view: String): Task[Option[Chosen]] =
    for {
      filter <- URFilter.accessFilterT(user)
      optDoc <- Collections.dashboardsT.flatMap
        { _.findO(CodexFilter.And(filter, CodexFilter.Eq("name", BsonString(dashboard)))).firstOptionL }
    } yield optDoc.flatMap(doc => buildChosenView(view)(doc))

  def buildChosenView(viewName: String)(doc: Document): Option[Chosen] = {
    val json = BsonTransform.toJson(doc.toBsonDocument)
    // width, height and view are all taken from the same entry of the page's "views" array
    val all =
      for {
        pages <- json.hcursor.downField("pages").focus.flatMap(_.asObject).toList
        views <- pages.values.flatMap {
          _.hcursor.downField("views").focus.flatMap(_.asArray)
        }
        entry <- views
        // An entry that lacks width, height or a view title, or whose width or height is not an
        // integer such as 1.5, is skipped rather than failing.
        width <- entry.hcursor.downField("width").focus.flatMap(_.asNumber).flatMap(_.toInt)
        height <- entry.hcursor.downField("height").focus.flatMap(_.asNumber).flatMap(_.toInt)
        view <- entry.hcursor.downField("view").focus
        title <- view.hcursor.downField("title").focus.flatMap(_.asString)
      } yield Chosen(title, width, height, view)

    // If several entries share the title, the first in page and array order wins.
    all find { _.title == viewName }
  }
}

object DashboardViewChoices {
  final case class Chosen(title: String, width: Int, height: Int, view: Json)
}
