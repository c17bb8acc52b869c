/*
 * Works out which datasets a user may see and turns their names into DatasetDefinition values. A
 * report id is first turned into its workgroup set by GetWorkgroups. If the report is absent, the
 * result is no datasets. An empty workgroup set falls back to all of the user's datasets.
 * Otherwise the datasets API is queried with those workgroups. Every API reply goes through
 * buildReply and then merge.
 */
package ambience
package viz.manager

import api.Datasets
import Datasets.Implicits._

import com.alvator.arch.Elixir

import module.UserDB._
import viz.Model._

import monix.eval._

object DatasetBuilder {

  lazy val dsapi = Elixir.get[Datasets]

  def getDatasets (user : User, reId : String) : Task[List[DatasetDefinition]] = for {
    optwgs <- GetWorkgroups (user, reId)
    choice <- getDatasets (user, optwgs)
  } yield choice

  def getDatasetsForWorkgroup (user : User, wgId : String) : Task[List[DatasetDefinition]] =
    // An empty workgroup id means no workgroup filter, so all of the user's datasets are listed.
    if (wgId.isEmpty) dsapi getDatasets (user) map (buildReply)
    else getDatasets (user, Set (wgId))

  def getDatasets (user : User, optwgs : Option[GetWorkgroups.Workgroups]) : Task[List[DatasetDefinition]] =
    optwgs match {
      case Some (wgs) => 
        if (wgs.values.isEmpty) getDatasets (user)
        else getDatasets (user, wgs.values)
      case _ => Task.now (Nil)
    }

  def getDatasets (user : User, wgs : Set[String]) : Task[List[DatasetDefinition]] =
    dsapi getDatasetsWithWorkgroups (user, wgs) map (buildReply)

  def getDatasets (user : User) : Task[List[DatasetDefinition]] =
    dsapi getDatasets (user) map (buildReply)

  def buildReply (names : List[Datasets.Name]) : List[DatasetDefinition] =
    merge (names map (ds => DatasetDefinition (ds.value, "")))

  // A name "ds:subset" is split into dataset and subset when "ds" itself is also listed
  def merge (dds : List[DatasetDefinition]) : List[DatasetDefinition] = {
    val ddPlainNames = dds map (_.name) filterNot (_ contains (":"))

    // Order is kept. For example, names a, a:x and b:y give a, a split into name a with subset x,
    // and b:y unchanged because b is not listed on its own.
    dds map { dd =>
      val idx = dd.name indexOf ":"

      if (idx >= 0) {
        val dsName = dd.name substring (0, idx)
        val subsetName = dd.name substring (idx + 1)

        if (ddPlainNames contains (dsName))
          dd.copy (
            name    = dsName,
            subset  = subsetName
          )
        else dd
      }
      else dd
    }
  }
}
