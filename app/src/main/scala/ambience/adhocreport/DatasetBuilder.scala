/*
 * Lists the datasets a user may use for ad hoc reports, always limited to MongoDB datasets.
 * Workgroups from GetWorkgroups, or a single workgroup id, narrow the list by intersecting their
 * datasets with the MongoDB ones. With no workgroups, or an empty id, the full MongoDB list is
 * returned.
 */
package ambience.adhocreport

import ambience.adhocreport.GetWorkgroups.Workgroups
import ambience.adhocreport.Model.DatasetDefinition
import ambience.api.Datasets
import ambience.api.Datasets.Type
import ambience.module.UserDB.User
import com.alvator.arch.Elixir
import monix.eval.Task

object DatasetBuilder {

  lazy val dsapi: Datasets = Elixir.get[Datasets]

  def getDatasets(user: User, reId: String): Task[List[DatasetDefinition]] =
    for {
      optwgs <- GetWorkgroups(user, reId)
      choice <- getDatasets(user, optwgs)
    } yield choice

  def getDatasetsForWorkgroup(user: User, wgId: String): Task[List[DatasetDefinition]] = {
    if (wgId.isEmpty) dsapi.getDatasets(user, Type("MongoDB")).map(_.map(dsn => DatasetDefinition(dsn.value)))
    else getDatasets(user, Set(wgId))
  }

  def getDatasets(user: User, optwgs: Option[Workgroups]): Task[List[DatasetDefinition]] =
    optwgs match {
      // An empty workgroup set returns the whole MongoDB list instead of intersecting down to
      // nothing.
      case Some(wgs) if wgs.values.nonEmpty => getDatasets(user, wgs.values)
      case _                                => getDatasetsForMongoDB(user)
    }

  def getDatasets(user: User, wgs: Set[String]): Task[List[DatasetDefinition]] =
    for {
      available <- dsapi.getDatasetsWithWorkgroups(user, wgs).map(_.map(dsn => DatasetDefinition(dsn.value)))
      mongodb   <- getDatasetsForMongoDB(user)
    } yield available.intersect(mongodb)

  def getDatasetsForMongoDB(user: User): Task[List[DatasetDefinition]] =
    dsapi.getDatasets(user, Type("MongoDB")).map(_.map(ds => DatasetDefinition(ds.value)))

}
