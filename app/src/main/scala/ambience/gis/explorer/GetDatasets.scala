/*
 * Finds the datasets a user may see for a dashboard. It loads the dashboard document from the
 * "GISExplorer" collection, keeping only its workgroups, then asks the Datasets service for
 * matching datasets and turns each into a DatasetDefinition. A missing or inaccessible dashboard
 * yields an empty list, and an empty workgroup set removes the workgroup restriction.
 */
package ambience
package gis
package explorer

import ambience.api.Datasets
import com.alvator.arch.Elixir
import com.alvator.bson.BsonETL
import com.alvator.codex.{CodexCollection, CodexDB}
import com.alvator.codex.CodexFilter._
import com.alvator.codex.CodexFindOptions._
import ambience.codex.URFilter
import ambience.gis.Model.DatasetDefinition
import ambience.module.UserDB._
import ambience.gis.DatasetHelper.hasGeoFields
import com.alvator.coredata.Data
import monix.eval.Task
import org.bson.BsonBoolean
import org.mongodb.scala.bson.BsonString
import org.mongodb.scala.bson.collection.immutable.Document

object GetDatasets {

  def apply(user: User, dashboardId: String): Task[List[DatasetDefinition]] =
    getWorkgroups(user, dashboardId) flatMap (w => getDatasets(user, w))

  def getWorkgroups(user: User, dashboardId: String): Task[Option[Workgroups]] = {
    val withUser = URFilter.accessFilter(user)
    val withId   = Eq("_id", BsonString(dashboardId))
    val nameExists = Exists("name")
    val enabled  = Eq("enabled", new BsonBoolean(true))

    // Matches only an enabled, named dashboard with this id that the user can access; any other
    // case gives None.
    val filter  = And(withUser, withId, nameExists, enabled)
    val options = projections(Retain("workgroups"))

    for {
      cltn <- explorerT
      optDoc <- cltn.findO(filter, options).firstOptionL
      set <- buildWorkgroupsSet(optDoc)
    } yield set
  }

  // A dashboard without a "workgroups" field yields an empty set
  def buildWorkgroupsSet(optDoc: Option[Document]): Task[Option[Workgroups]] = Task(optDoc map { doc =>
    BsonETL.getStringList(doc, "workgroups") match {
      case Some(ss) => Workgroups((ss map (_.getValue)).toSet)
      case None     => Workgroups(Set.empty)
    }
  })

  def getDatasets(user: User, workgroups: Option[Workgroups]): Task[List[DatasetDefinition]] = {
    val dts: Task[Map[Datasets.Name, Data.Schema]] = workgroups match {
      // An empty set is checked before the general case so that it fetches the user's datasets
      // without filtering by workgroup.
      case Some(w) if w.values.isEmpty => datasets.getDatasetsWithSchema(user)
      case Some(w) => datasets.getDatasetsWithWorkgroupsAndSchemas(user, w.values)
      case None => Task.now(Map.empty)
    }

    // Each name/schema pair becomes a definition with an empty second field and a geo flag taken
    // from the schema fields.
    dts map (_.toList map (pair => DatasetDefinition(
      pair._1.value, "", pair._2, hasGeoFields(pair._2.fields))))
  }

  /**
   * memoize runs the collection lookup once and reuses its result on later runs.
   */
  lazy val explorerT: Task[CodexCollection] = Elixir.get[CodexDB].getCodexCollection("GISExplorer").memoize

  lazy val datasets: Datasets = Elixir.get[Datasets]

  final case class Workgroups(values: Set[String])
}
