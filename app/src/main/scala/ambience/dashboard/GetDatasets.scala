/*
 * Finds the datasets a dashboard can use. It loads the dashboard document the user may access,
 * reads its workgroups, then asks the datasets API for the matching datasets with their schemas. A
 * missing dashboard gives an empty list. An empty workgroup set calls the lookup that takes no
 * workgroups.
 */
package ambience.dashboard

import ambience.api.{Datasets => DatasetsAPI}
import ambience.codex.URFilter
import ambience.dashboard.SharedModel.DatasetDefinition
import ambience.module.UserDB.User
import com.alvator.arch.Elixir
import com.alvator.bson.BsonETL.getStringList
import com.alvator.codex._
import com.alvator.coredata.Data
import monix.eval.Task
import org.mongodb.scala.bson.BsonString
import org.mongodb.scala.bson.collection.immutable.Document

object GetDatasets {
  import CodexFilter.{And, Eq, Exists}
  import CodexFindOptions.{Retain, projections}

  /**
   * memoize makes the collection lookup run once, and later calls reuse its result.
   */
  lazy val dashboardsT: Task[CodexCollection] = Elixir.get[CodexDB].getCodexCollection("Dashboards").memoize
  lazy val datasets: DatasetsAPI = Elixir.get[DatasetsAPI]

  def apply(user: User, dashboardId: String): Task[List[DatasetDefinition]] =
    for {
      workgroups <- getWorkgroups(user, dashboardId)
      datasets   <- getDatasets(user, workgroups)
    } yield datasets

  final case class Workgroups(values: Set[String])

  def getWorkgroups(user: User, dashboardId: String): Task[Option[Workgroups]] = {
    val withUser = URFilter.accessFilter(user)
    val withId = Eq("_id", BsonString(dashboardId))
    val nameExists = Exists("name")
    // A document matches only if it has this id, passes the user's access filter and has a name
    // field.
    val filter = And(withUser, withId, nameExists)
    val options = projections(Retain("workgroups"))

     for {
       cltn     <- dashboardsT
       optDoc   <- cltn.findO(filter, options).firstOptionL
       wgValues <- buildWorkgroupsSet(optDoc)
     } yield wgValues
  }

  def buildWorkgroupsSet(optDoc: Option[Document]): Task[Option[Workgroups]] =
    Task (
      optDoc.map { doc =>
        // A missing workgroups field gives an empty set, the same as an empty list.
        getStringList(doc, "workgroups") match {
          case Some(ss) => Workgroups(ss.map(_.getValue).toSet)
          case None     => Workgroups(Set.empty)
        }
      }
    )

  def getDatasets(user: User, workgroups: Option[Workgroups]): Task[List[DatasetDefinition]] = {
    // Each name and schema pair becomes a DatasetDefinition whose second field is an empty string.
    for {
      pairs <- workgroups match {
        case Some(w) if w.values.isEmpty => datasets.getDatasetsWithSchema(user)
        case Some(w) => datasets.getDatasetsWithWorkgroupsAndSchemas(user, w.values)
        case None => Task.now(Map.empty[DatasetsAPI.Name, Data.Schema])
      }
    } yield pairs.toList.map(pair => DatasetDefinition(pair._1.value, "", pair._2))
  }
}
