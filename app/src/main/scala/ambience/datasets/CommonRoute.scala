/*
 * Serves the dataset HTTP endpoints, each wrapped in withUser so every handler gets the calling
 * user. The list and schema handlers query the dataset collection directly, combining the user's
 * access filter with state filters. The records, aggregate, export and etag handlers only extract
 * the path segment, header, query parameter or body and pass it to the module's builders. Bodies
 * are read as text and parsed to JSON, and parse failures are logged with the offending input.
 * Responses are Tasks run on the module's scheduler.
 */
package ambience.datasets

import io.circe.Json
import com.alvator.gravity.Gravity._
import monix.eval.Task
import monix.execution.Scheduler

import org.mongodb.scala.bson.{ BsonArray, BsonString }
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.model.Filters
import org.mongodb.scala.model.Filters._
import org.mongodb.scala.model.Projections._

import com.alvator.gravity._
import com.alvator.mongodb.FindOptions
import com.alvator.arch.LoggingHelper2

import ambience.module._, AmbienceDB._
import ambience.module.UserDB.User
import ambience.framework.StepsHandler
import ambience.gravity.GravityHelper
import Builder.BuildError

class CommonRoute(module: DatasetsModule) extends LoggingHelper2 {
  import GravityHelper._, GravityRoute._, RouteHelper._, RouteHelper.withUser
  import module._

  /**
   * Puts the module's scheduler in implicit scope for the Task-based calls below that need one.
   */
  implicit val scheduler: Scheduler = module.scheduler

  /**
   * GET and POST on records and records-strict reach different handlers by method; list, schema,
   * aggregate and export take any method, and etag, etag-by-name and labels use narrower matchers.
   */
  val routes = List(
    pathPrefix("list")(withUser { user => getList(user) }),
    pathPrefix("schema")(withUser { user => getSchema(user) }),
    pathPrefix(GET, "records")(withUser { user => getRecords(user) }),
    pathPrefix(GET, "records-strict")(withUser { user => getRecordsStrict(user) }),
    pathPrefix(POST, "records")(withUser { user => postRecords(user) }),
    pathPrefix(POST, "records-strict")(withUser { user => postRecordsStrict(user) }),
    pathPrefix("aggregate")(withUser { user => aggregate(user) }),
    pathPrefix("aggregate-strict")(withUser { user => aggregateStrict(user) }),
    pathPrefix("test-aggregate")(withUser { user => testAggregate(user) }),
    pathPrefix("export")(withUser { user => doExport(user) }),
    pathPrefix("test-export")(withUser { user => testExport(user) }),
    pathPrefixOnly(GET, "etag")(withUser { user => getETag(user) }),
    pathPrefixOnly(GET, "etag-by-name")(withUser { user => getETagByName(user) }),
    path(GET, "labels")(withUser { user => getLabels(user) })
  )

  /*
   * /labels
   */
  def getLabels(user: User): Handler = { request =>
    // Sorting the labels gives a stable response order whatever order the API returns them in.
    datasetsAPI.getLabels() map { labels =>
      GravityResponse.json(Json.fromValues(labels.toList.sorted map { Json.fromString(_) }))
    }
  }

  /*
   * /list
   */
  def getList(user: User): Handler = { request => // ignore the request
    // The user's access filter is ANDed with the not-deleted and enabled conditions at the query,
    // so only datasets passing all of them are listed.
    val filters = DatasetAccessFilter.getAccessFilter(user) ++ List(NotDeleted, IsEnabled)
    // Only the name field is fetched, since nothing else goes into the response.
    val options = FindOptions.projections(include("name"))

    datasetManager.cltn.findO(and(filters: _*), options).toListL map { list =>
      // A document whose name is missing or not a BSON string is dropped by the flatMap instead of
      // failing the request.
      val names = list flatMap { doc => doc.get[BsonString]("name") map { _.getValue } }
      GravityResponse.json(Json.fromValues(names map { Json.fromString(_) }))
    }
  }

  /*
   * /schema?dataset={name}
   */
  def getSchema(user: User): Handler = { request =>
    // Without a dataset query parameter the handler answers 400 and runs no query.
    request.parameter("dataset") map { dataset =>
      // Unlike the list query, this one has no enabled condition, so a disabled dataset the user
      // can access still returns its schema.
      val filters = DatasetAccessFilter.getAccessFilter(user) ++ List(NotDeleted, Filters.eq("name", dataset))
      val options = FindOptions.projections(include("schema"))

      // When no document matches, including when the access filter hides it, firstOptionL yields
      // None and the response is 404.
      datasetManager.cltn.findO(and(filters: _*), options).firstOptionL map {
        _ map { doc =>
          // A missing schema field becomes an empty array, so the response is [] rather than an
          // error.
          val array = doc.get[BsonArray]("schema") map {
            _.getValues.toArray
          } getOrElse (Array.empty[org.bson.BsonValue])
          // Schema entries that are not sub-documents are skipped.
          val fields = array collect { case doc: org.bson.BsonDocument => Document(doc) }
          // An entry keeps only name and dataType and is dropped if either is missing or not a
          // string; {name:"age", dataType:"int", extra:1} becomes {"name":"age","dataType":"int"}.
          val extracts = fields flatMap { field =>
            field.get[BsonString]("name") map { _.getValue } flatMap { name =>
              field.get[BsonString]("dataType") map { _.getValue } map { dataType =>
                Json.obj("name" -> Json.fromString(name), "dataType" -> Json.fromString(dataType))
              }
            }
          }
          GravityResponse.json(Json.fromValues(extracts))
        } getOrElse NotFoundResponse()
      }
    } getOrElse BadRequestResponseT("Missing parameter 'dataset'")
  }

  /*
   * /records/{name}
   */
  def getRecords(user: User): Handler = seg1 { datasetName =>
    { request =>
      // The optional If-None-Match value is wrapped in ETag so the builder can compare it with the
      // current version; with no header the option is empty.
      val optETag = request.headers.get("If-None-Match")
      buildRecords(user, datasetName.value, ETag(optETag))
    }
  }

  /*
   * /records-strict/{name}
   */
  def getRecordsStrict(user: User): Handler = seg1 { datasetName =>
    { request =>
      val optETag = request.headers.get("If-None-Match")
      buildRecordsStrict(user, datasetName.value, ETag(optETag))
    }
  }

  /*
   * /records/{name}
   */
  def postRecords(user: User): Handler = seg1 { datasetName =>
    // The POST form passes the parsed JSON body to the builder in place of an ETag.
    withJsonBody { json =>
    { request => buildRecords(user, datasetName.value, json) }
    }
  }

  /*
   * /records-strict/{name}
   */
  def postRecordsStrict(user: User): Handler = seg1 { datasetName =>
    withJsonBody { json =>
    { request => buildRecordsStrict(user, datasetName.value, json) }
    }
  }

  /*
   * /aggregate/{name} <encoded JSON steps>
   */
  def aggregate(user: User): Handler = seg1 { datasetName =>
    withTextBody { encString =>
    { request =>
      // Some means the body was in the encoded form and decoded to JSON text; None means plain
      // JSON steps, which are rejected with 400.
      StepsHandler.decode(encString) match {
        case Some(jsonString) =>
          import io.circe.parser._

          // Decoded text that is not valid JSON is logged with the parse error and answered with a
          // bare 400.
          parse(jsonString) match {
            case Right(json) => buildAggregate(user, datasetName.value, json)
            case Left(err) =>
              log.info("aggregate " + jsonString)
              log.error("aggregate json error: " + err)
              BadRequestResponseT()
          }
        case None => // stop supporting json steps
          log.info("aggregate " + encString)
          log.error("aggregate cannot handle json steps anymore")
          BadRequestResponseT()
      }
    }
    }
  }

  /*
   * /aggregate-strict/{name} <encoded JSON steps>
   */
  def aggregateStrict(user: User): Handler = seg1 { datasetName =>
    // Mirrors aggregate but sends the steps to the strict builder and logs under its own prefix.
    withTextBody { encString =>
    { request =>
      StepsHandler.decode(encString) match {
        case Some(jsonString) =>
          import io.circe.parser._

          parse(jsonString) match {
            case Right(json) => buildAggregateStrict(user, datasetName.value, json)
            case Left(err) =>
              log.info("aggregate-strict " + jsonString)
              log.error("aggregate-strict json error: " + err)
              BadRequestResponseT()
          }
        case None => // stop supporting json steps
          log.info("aggregate-strict " + encString)
          log.error("aggregate-strict cannot handle json steps anymore")
          BadRequestResponseT()
      }
    }
    }
  }

  /*
   * /test-aggregate <JSON>
   */
  def testAggregate(user: User): Handler = { request =>
    import io.circe.parser._

    // A missing body becomes the empty string, which fails parsing; the error goes back as a
    // BuildError response instead of a bare 400.
    textT(request) flatMap { jsonString =>
      parse(jsonString getOrElse ("")) match {
        case Right(json) => module.testAggregate(user, json)
        case Left(err) =>
          log.info("aggregate " + jsonString)
          log.error("aggregate json error: " + err)
          Task.now(toGravityResponse(BuildError("Invalid JSON:" + err)))
      }
    }
  }

  /**
   * /export <JSON ExportRequest>
   */
  def doExport(user: User): Handler = { request =>
    import io.circe.generic.auto._, io.circe.parser._

    textT(request) flatMap { jsonString =>
      // Any JSON that does not fit ExportRequest's shape also yields Left and a 400; the decoded
      // value shadows the handler's request parameter inside this case.
      decode[ExportRequest](jsonString getOrElse ("")) match {
        case Right(request) => buildExport(user, request)
        case Left(err) =>
          log.info("export " + jsonString)
          log.error("export json error: " + err)
          BadRequestResponseT()
      }
    }
  }

  /**
   * /test-export <JSON ExportRequest>
   */
  def testExport(user: User): Handler = { request =>
    import io.circe.parser._

    textT(request) flatMap { jsonString =>
      parse(jsonString getOrElse ("")) match {
        // Unlike doExport, the test endpoint passes the raw JSON on without decoding it into
        // ExportRequest.
        case Right(json) => module.testExport(user, json)
        case Left(err) =>
          log.info("export " + jsonString)
          log.error("export json error: " + err)
          Task.now(toGravityResponse(BuildError("Invalid JSON:" + err)))
      }
    }
  }

  /*
   * /etag/{name}
   */
  def getETag(user: User): Handler = seg1 { datasetName =>
    { request => module.getETag(user, datasetName.value) }
  }

  /*
   * /etag-by-name?dataset={name}
   */
  def getETagByName(user: User): Handler = { request =>
    // Same lookup as getETag, but the dataset name comes from a query parameter, and its absence
    // gives 400.
    request.parameter("dataset") match {
      case Some(datasetName) => module.getETagByName(user, datasetName)
      case None              => BadRequestResponseT("Missing parameter 'dataset'")
    }
  }
}
