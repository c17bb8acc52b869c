/*
 * Works out which MongoDB-typed dataset definitions a user may choose for a record editor or a
 * workgroup. The workgroup lookup result picks the path: None gives an empty list, an empty
 * workgroup set gives every MongoDB dataset, and named workgroups give their datasets intersected
 * with the MongoDB list.
 */
package ambience.recordeditor.manager

import ambience.api
import ambience.framework.GetWorkgroups
import ambience.framework.GetWorkgroups.Workgroups
import ambience.module.UserDB.User
import ambience.recordeditor.Model.DatasetDefinition
import com.alvator.arch.Elixir
import monix.eval.Task
import org.mongodb.scala.bson.BsonString

object DatasetBuilder {
  /**
   * Lazy, so the service lookup runs only on first use.
   */
  lazy val dsapi: api.Datasets = Elixir.get[api.Datasets]

  def getDatasets(user: User, reId: String): Task[List[DatasetDefinition]] = for {
    optwgs  <- GetWorkgroups(user, Collections.recordEditorsT, BsonString(reId))
    choice  <- getDatasets(user, optwgs)
  } yield choice

  def getDatasetsForWorkgroup(user: User, wgId: String): Task[List[DatasetDefinition]] =
    // An empty id skips workgroup filtering entirely.
    if (wgId.isEmpty)
      dsapi.getDatasets(user, api.Datasets.Type("MongoDB"))
        .map(_.map(dsn => DatasetDefinition(dsn.value)))
    else getDatasets(user, Set(wgId))

  def getDatasets(user: User, optwgs: Option[Workgroups]): Task[List[DatasetDefinition]] = optwgs match {
    // No workgroup information yields no datasets.
    case None       => Task.now(Nil)
    case Some(wgs)  =>
      if (wgs.values.isEmpty) getDatasetsForMongoDB(user)
      else getDatasets(user, wgs.values)
  }

  def getDatasets(user: User, wgs: Set[String]): Task[List[DatasetDefinition]] = for {
    available <- dsapi.getDatasetsWithWorkgroups(user, wgs)
                  .map(_.map(dsn => DatasetDefinition(dsn.value)))
    // Intersect keeps the order of available and drops non-MongoDB entries, e.g. available [a,b,c]
    // with mongodb [b,c] gives [b,c].
    mongodb   <- getDatasetsForMongoDB(user)
  } yield available.intersect(mongodb)

  def getDatasetsForMongoDB(user: User): Task[List[DatasetDefinition]] =
    dsapi.getDatasets(user, api.Datasets.Type("MongoDB"))
      .map(_.map(ds => DatasetDefinition(ds.value)))

}
