/*
 * Creates a MongoDB dataset definition from item import settings on behalf of a user, and refuses
 * if the user's dataset list already has that name. The definition starts from a default JSON
 * template, gets name, database, collection and schema filled in, and is stamped with the clock's
 * current time as lastModified. It is then stored through the import database, and the datasets
 * API is asked to infer its schema.
 */
package ambience.ie.importdata

import ambience.SystemScheduler
import ambience.api.Datasets
import ambience.api.Datasets.Name
import ambience.ie.db.ImportDB
import ambience.importdata.ImportModel.ItemImportSettings
import ambience.module.UserDB.User
import com.alvator.arch.{Clock, Elixir, LoggingHelper2}
import com.alvator.coredata.JsonProcessor.{Extend, run}
import io.circe.Json
import io.circe.syntax._
import monix.eval.Task
import monix.execution.Scheduler
import org.mongodb.scala.bson.BsonTransformer.TransformBsonValue
import org.mongodb.scala.bson.BsonDateTime
import org.mongodb.scala.Document

object DatasetHelper extends LoggingHelper2 {

  implicit val scheduler: Scheduler = SystemScheduler.global

  /**
   * Services are looked up lazily, on first use.
   */
  lazy val datasetsAPI: Datasets = Elixir.get[Datasets]
  lazy val importDB: ImportDB    = Elixir.get[ImportDB]
  lazy val clock: Clock          = Elixir.get[Clock]

  /**
   * Fields not overwritten in create keep these empty defaults in the stored document.
   */
  val defaultJSON = Json.obj(
    "name"        -> Json.fromString(""),
    "enabled"     -> Json.True,
    "description" -> Json.fromString(""),
    "datasetType" -> Json.fromString("MongoDB"),
    "database"    -> Json.fromString(""),
    "collection"  -> Json.fromString(""),
    "schema"      -> Json.fromValues(Nil),
    "etag"        -> Json.fromString(""),
    "aggregation" -> Json.fromValues(Nil),
    "rowSecurity" -> Json.fromString(""),
    "filters"     -> Json.fromValues(Nil),
  )

  def create(user: User, name: Name, is: ItemImportSettings): Task[Either[String, Unit]] =
    datasetsAPI.getDatasets(user) flatMap { names =>
      // A duplicate yields Left and writes nothing.
      if (names contains name)
        Task {
          Left(s"Dataset $name Already Exists")
        }
      else {
        val doc: Document =
          Document(
            run(
              Extend(None, "name", Json.fromString(name.value)) ::
                Extend(None, "database", Json.fromString(is.database)) ::
                Extend(None, "collection", Json.fromString(is.collection)) ::
                Extend(None, "schema", is.schema.fields.asJson) :: Nil,
              defaultJSON,
            ).noSpaces,
          ) updated ("lastModified" -> BsonDateTime(clock.now))
        // These steps run in order, writing before inference. A failure in either fails the Task
        // rather than giving Left.
        for {
          _ <- importDB.createDataset(doc)
          _ <- datasetsAPI.inferSchema(user, name)
        } yield Right(())
      }
    }

}
