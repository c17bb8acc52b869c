/*
 * Answers a user's dataset queries: listing dataset names, fetching or re-inferring schemas, and
 * streaming records or aggregation results. Each listing query ANDs the user's access filter with
 * a name-exists filter and IsEnabled, projects only the needed fields from the dataset manager's
 * collection, and drops documents without a string name. Schema methods resolve the dataset
 * through the module's fetchDataset. inferSchema hides underscore fields and then stores the
 * result only when it changed. A failed lookup or update gives an empty Schema instead of a failed
 * Task.
 */
package ambience
package datasets

import ambience.api.Datasets
import ambience.api.Datasets.*
import ambience.module.AmbienceDB.IsEnabled
import ambience.module.UserDB.User
import com.alvator.arch.LoggingHelper2
import com.alvator.coredata.Data.Schema
import com.alvator.mongodb.FindOptions
import io.circe.Json
import monix.eval.Task
import monix.reactive.Observable
import org.bson.{BsonString, BsonValue}
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.bson.conversions.Bson
import org.mongodb.scala.model.*

/**
 * Implements Datasets by delegating storage, lookup and streaming to the given module, and keeps
 * no mutable state of its own.
 */
class DatasetsAPI(module: DatasetsModule) extends Datasets with LoggingHelper2:

  import Collections.*

  //============================================================================
  // Datasets
  //============================================================================

  val NameExists: Bson = Filters.exists("name")

  /**
   * Reads the distinct "labels" values from the datasets collection; non-string values are
   * discarded, and duplicates collapse in the Set.
   */
  def getLabels(): Task[Set[String]] =
    datasets.distinctO("labels").toListL
      .map(_.collect { case bs: BsonString => bs.getValue }.toSet)

  def getDatasets(user: User): Task[List[Name]] =
    // The user's access filters come first, and NameExists and IsEnabled are then added, so
    // unnamed or disabled datasets never appear.
    val filters = DatasetAccessFilter.getAccessFilter(user) ++ List(NameExists, IsEnabled)

    val projections = FindOptions.projections(Projections.include("name"))

    val docs = module.datasetManager.cltn.findO(Filters.and(filters*), projections).toListL

    // A document whose "name" is absent or not a BsonString is skipped by flatMap rather than
    // failing the task.
    docs.map(_.flatMap(_.get[BsonString]("name").map { name => Name(name.getValue) }))

  def getDatasetsForModule(user: User, module: String): Task[List[Name]] =
    for
      labels ← getLabels()

      // With known labels {"sales","hr"}, module "sales" lists only datasets labelled "sales",
      // while module "ops" falls back to every dataset the user can access.
      names ←
        if labels.contains(module) then getDatasetsWithLabels(user, Set(module))
        else getDatasets(user)

    yield names

  def getDatasetsAndSchemasForModule(user: User, module: String): Task[Map[Name, Schema]] =
    for
      labels ← getLabels()

      // Uses the same label-or-everything choice as getDatasetsForModule, but each name comes
      // paired with its schema.
      map ←
        if labels.contains(module) then
          getDatasetsWithLabelsAndSchemas(user, Set(module))

        else getDatasetsWithSchema(user)

    yield map

  def getDatasetsWithLabels(user: User, labels: Set[String]): Task[List[Name]] =
    // Filters.in matches a dataset when any of its labels is in the set; an empty set matches no
    // documents.
    val filters = DatasetAccessFilter.getAccessFilter(user) ++
      List(NameExists, IsEnabled, Filters.in("labels", labels.toList.map(BsonString(_))*))

    val projections = FindOptions.projections(Projections.include("name"))

    val docs = module.datasetManager.cltn.findO(Filters.and(filters*), projections).toListL

    docs.map(_.flatMap(_.get[BsonString]("name").map { name => Name(name.getValue) }))

  def getDatasetsWithWorkgroups(user: User, workgroupIds: Set[String])
                               : Task[List[Name]] =

    // Matches datasets sharing at least one workgroup id with the given set, using the same
    // access, name and enabled filters.
    val filters = DatasetAccessFilter.getAccessFilter(user) ++
      List(NameExists, IsEnabled, Filters.in("workgroups", workgroupIds.toList.map(BsonString(_))*))

    val projections = FindOptions.projections(Projections.include("name"))

    val docs = module.datasetManager.cltn.findO(Filters.and(filters*), projections).toListL

    docs.map(_.flatMap(_.get[BsonString]("name").map { name => Name(name.getValue) }))

  def getDatasetsWithLabelsAndSchemas(user: User, labels: Set[String]): Task[Map[Name, Schema]] =
    GetDatasets.withLabels(user, labels)

  def getDatasetsWithWorkgroupsAndSchemas(user: User, workgroupIds: Set[String])
                                         : Task[Map[Name, Schema]] =
    GetDatasets.withWorkgroups(user, workgroupIds)

  def getDatasets(user: User, dsType: Type): Task[List[Name]] =
    // typeFilter narrows results to the exact datasetType string of dsType.
    val filters = DatasetAccessFilter.getAccessFilter(user) ++
      List(typeFilter(dsType), NameExists, IsEnabled)

    val projections = FindOptions.projections(Projections.include("name"))

    val docs = module.datasetManager.cltn.findO(Filters.and(filters*), projections).toListL

    docs.map(_.flatMap(_.get[BsonString]("name").map { name => Name(name.getValue) }))

  def getDatasetsWithType(user: User): Task[List[NameAndType]] =
    val filters = DatasetAccessFilter.getAccessFilter(user) ++ List(NameExists, IsEnabled)

    val projections = FindOptions.projections(Projections.include("name", "datasetType"))

    val docs = module.datasetManager.cltn.findO(Filters.and(filters*), projections).toListL

    // A NameAndType is produced only when both "name" and "datasetType" are strings; a document
    // lacking either is dropped.
    docs.map(_.flatMap { doc =>
      for
        name ← doc.get[BsonString]("name").map { name => Name(name.getValue) }

        dsType ← doc.get[BsonString]("datasetType").map { dst => Type(dst.getValue) }

      yield NameAndType(name, dsType)
    })

  /**
   * Runs the same query as getDatasets(user) and returns only names.
   */
  def getDatasetInfo(user: User): Task[List[Name]] =
    val filters = DatasetAccessFilter.getAccessFilter(user) ++ List(NameExists, IsEnabled)

    val projections = FindOptions.projections(Projections.include("name"))

    val docs = module.datasetManager.cltn.findO(Filters.and(filters*), projections).toListL

    docs.map(_.flatMap(_.get[BsonString]("name").map { name => Name(name.getValue) }))

  def getSchema(user: User, datasetName: Name): Task[Schema] =
    // Any Left from fetchDataset becomes an empty Schema, so callers cannot tell a missing dataset
    // from one with no fields.
    module.fetchDataset(user, datasetName.value, None).map {
      case Right(ds: MongoDBDataset) => ds.schema
      case Right(ds: ETLDataset)     => ds.schema
      case Right(ds: CachedDataset)  => ds.schema
      case Left(_)                   => Schema(Nil)
    }

  def getDatasetsWithSchema(user: User): Task[Map[Name, Schema]] = GetDatasets(user)

  //============================================================================
  // Data
  //============================================================================

  def buildRecords(user: User, datasetName: Name, params: Parameters)
                  : Observable[Document] =

    // A new ObserveAll is created on each call, and the module's dataset filter for this user is
    // passed in.
    val observeAll = new ObserveAll(module)

    // Logs the parameters as compact JSON before the stream starts.
    log.info(s"buildRecords ${ datasetName.value } ${ params.json.noSpaces }")

    observeAll.run(user, module.filterDatasetFn(user), datasetName.value, params.json)

  def buildAggregate(user: User,
                     datasetName: Name,
                     params: Parameters,
                     steps: List[Json])
                    : Observable[Document] =

    // A new ObserveAggregate is built for each call; the steps are passed through unchanged after
    // the parameters.
    val observeAggregate = new ObserveAggregate(module)

    log.info(s"buildAggregate ${ datasetName.value } ${ params.json.noSpaces }")

    observeAggregate.run(user, module.filterDatasetFn(user), datasetName.value, params.json, steps)

  def bumpETag(user: User, datasetName: Name): Task[String] =
    module.etagManager.bumpETag(user, datasetName)

  //============================================================================
  // Schema
  //============================================================================

  def inferSchema(user: User, datasetName: Name): Task[Schema] =
    module.fetchDataset(user, datasetName.value, None).flatMap {
      case Right(dataset) =>
        dataset match
          case ds: MongoDBDataset =>
            // The inferred schema goes through hideMetadata before comparison, so the saved
            // schema, which already has hidden fields, can compare equal and skip a write.
            module.inferSchema(user, ds.database, ds.collection, ds.aggregation).flatMap { s =>
              val schema = hideMetadata(s)

              // Only store the inferred schema when it differs from the saved one
              if ds.schema != schema then
                // If the update fails, the error is logged and an empty Schema is returned, even
                // though a schema was inferred.
                module.datasetManager.updateSchema(ds.id, schema).map {
                  case Left(err) =>
                    log.error(err.msg)
                    Schema(Nil)

                  case Right(_) => schema
                }
              else Task.now(schema)
            }

          case ds: ETLDataset =>
            // ETL datasets are inferred from their chainset and chain, and then follow the same
            // compare-and-store step.
            module.inferETLSchema(user, ds.chainset, ds.chain, ds.aggregation).flatMap { s =>
              val schema = hideMetadata(s)

              if ds.schema != schema then
                module.datasetManager.updateSchema(ds.id, schema).map {
                  case Left(err) =>
                    log.error(err.msg)
                    Schema(Nil)

                  case Right(_) => schema
                }
              else Task.now(schema)
            }

          // Cached datasets are never re-inferred; their stored schema is returned as is.
          case ds: CachedDataset => Task.now(ds.schema)

      // A failed fetch is logged and gives an empty Schema.
      case Left(msg) =>
        log.error(msg)
        Task.now(Schema(Nil))
    }

  //============================================================================
  // Helper methods
  //============================================================================

  // Fields whose names start with an underscore are marked not visible
  def hideMetadata(schema: Schema): Schema =
    // For example, a field "_id" gets visible = Some(false), while "name" is left unchanged.
    Schema(schema.fields.map { f =>
      // Only the visible property is overwritten; the other properties are kept through copy.
      if f.name.startsWith("_") then
        f.copy(properties = f.properties.copy(visible = Some(false)))
      else f
    })

  /**
   * Exact equality on the datasetType field, using the type's string value.
   */
  def typeFilter(dsType: Type): Bson = Filters.eq("datasetType", dsType.value)
