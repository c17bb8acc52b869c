/*
 * Serves the Data Mixer editor over HTTP: every route is wrapped with withModUser(id), so each
 * handler receives the calling user. The read handlers query two memoized Codex collections,
 * mixers and mixes, always combining the user's access filter with an _id match so that documents
 * the user cannot reach look absent. The POST handlers decode a JSON body and hand the work to
 * DSBuilder or MixRunner, answering a bad request when decoding fails. Routes under "mixes" are
 * delegated to a UUIDDocumentRoute over DataMixManager.
 */
package ambience.dataMixer.editing

import ambience.api.Datasets
import ambience.codex.URFilter.accessFilterT
import ambience.codex.{URFilter, UUIDDocumentRoute}
import ambience.dataMixer.mix.MixRunner
import ambience.dataMixer.util.BsonToJsonString
import ambience.datablend.DSPanelModel.MatchingRecordsRequest
import ambience.datablend.model.{MixStatusCheckRequest, MixStatusCheckResponse}
import ambience.gravity.GravityHelper._
import ambience.module.RouteHelper._
import ambience.module.{CustomOAuth2Client, Module, ProjectConfig, RouteHelper, UserDB}
import com.alvator.arch.Elixir.get
import com.alvator.arch._
import com.alvator.arch.param.Template
import com.alvator.webserver.{Avatar, CodeLoader, DynamicCodeLoader}
import com.alvator.{codex => cdx}
import com.alvator.{gravity => grv}
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.execution.Scheduler
import org.mongodb.scala.bson.BsonString

class EditingModule(projectConfig: ProjectConfig, oAuth2Client: CustomOAuth2Client) extends Module with LoggingHelper2 {
  implicit val scheduler: Scheduler = Scheduler.Implicits.global

  val id: String = "data-mixer"
  val name: String = "Data Mixer"
  val url: String = ""

  lazy val avatar = new Avatar(projectConfig)
  lazy val dsAPI: Datasets = get[Datasets]

  lazy val mixRoute: UUIDDocumentRoute = new UUIDDocumentRoute(DataMixManager, "mod-data-mixer")

  lazy val db: cdx.CodexDB = get[cdx.CodexDB]
  /**
   * memoize makes the collection lookup run once, and every later request reuses its result; the
   * same holds for mixCollectionT.
   */
  val mixersCollectionT = db.getCodexCollection("DataMixer").memoize
  val mixCollectionT = db.getCodexCollection("DataMixes").memoize

  lazy val codeLoaderOptions: CodeLoader.Options =  new CodeLoader.Options {
    override def WebScript: String = "js/elx-data-mixer-client-fastopt.js"
    override def WebRootDir: java.io.File = projectConfig.WebRootDir
  }
  lazy val codeLoader = new DynamicCodeLoader(codeLoaderOptions)

  val EditorJS = Template(
    """
      |elx = {};
      |elx.i18n = ${i18n:ui,dataexplorer};
      |elx.parameters = ${elx-parameters};
      |$(document).ready(function() { new DataMixerEditor(${mixId}); } );
      |""".stripMargin)

  lazy val dsBuilder = new DSBuilder
  /**
   * Read lazily on first use; postMix uses it as the number of records to pull in one run.
   */
  lazy val pullSize: Int = projectConfig.pc.getInt("modules.data-mixer.pull-size")

  lazy val route: grv.Gravity.Handler = grv.GravitySystem.fromRoutes(routes)

  lazy val routes: List[grv.GravityRoute] = {
    import grv.Gravity.{GET, POST}
    import grv.GravityRoute.{path, pathOnly, pathPrefix}
    import grv.{GravityRoute ⇒ GR}

    List(
      codeLoader.route,
      pathOnly(GET, "*/index.html", withModUser(id)(buildIndexHtml)),
      path(GET, "*/details", withModUser(id)(getDetails)),
      path(GET, "datasets/list", withModUser(id)(getDatasets)),
      pathPrefix(GET, "datasets/*/columns", withModUser(id)(getColumns)),
      path(GET, "list/*", withModUser(id)(getList)),

      path(POST, "ds-panel-matching", withModUser(id)(dsPanelMatching)),
      path(POST, "mix", withModUser(id)(postMix)),

      // JS file for Data Mixer main screen
      GR.path(GET, "elx-launcher.js", withModUser(id)(buildJS)),
      pathPrefix("mixes", withModUser(id)(user ⇒ mixRoute.route(user).handler))
    )
  }

  /**
   * seg1 supplies the first unmatched path segment as the mixer id, and it is also passed to the
   * page as "mixId".
   */
  def buildIndexHtml(user: UserDB.User) = seg1 { mixerId ⇒
    implicit req ⇒
      val extras = Map("mixId" -> mixerId.value)
      val exists = cdx.CodexFilter.NotExists("name-deleted")
      // the page is only served for a visible mixer that hasn't been deleted
      val tExists = for {
        userFilter ← accessFilterT(user)
        mixersCollection ← mixersCollectionT
        reply ← mixersCollection.countDocumentsT(cdx.CodexFilter.And(userFilter, cdx.CodexFilter.Eq("_id", BsonString(mixerId.value)), exists))
      } yield reply > 0

      // The page handler is built here but is only invoked when the count is positive; otherwise
      // the answer is a 404 with a message.
      val lastH = RouteHelper.buildIndexHtml(codeLoader, id, extras, user)
      tExists.flatMap {
        case true ⇒ lastH(req)
        case _ ⇒ grv.Gravity.NotFoundResponseT("This Data Mixer no longer exists!")
      }
  }

  def buildJS(user: UserDB.User) = withParameter("mixId") { mixId ⇒
    // A Map's get is unlifted into a partial function that is defined only for "mixId". The value
    // is JSON-encoded, so abc is inserted into the script as the quoted literal "abc".
    val extras = (Map("mixId" -> Json.fromString(mixId).noSpaces).get: String ⇒ Option[String]).unlift
    (request: grv.GravityRequest) ⇒ {
      val pfss = lookup(codeLoader, user, request)
      // extras.orElse(pfss) lets the mixId entry take precedence over the lookup values, and lift
      // turns the combined partial function back into an Option-returning lookup for the template.
      Task(grv.GravityResponse.javascript(EditorJS.substitute(extras.orElse(pfss).lift)))
    }
  }

  /**
   * A mixer that is missing and one the access filter hides both give the same logged 404.
   */
  def getDetails(user: UserDB.User) = seg1 { mixerId ⇒ _ ⇒
    val tReply = for {
      mixersCollection ← mixersCollectionT
      userFilter ← URFilter.accessFilterT(user)
      reply ← mixersCollection.findO(cdx.CodexFilter.And(userFilter, cdx.CodexFilter.Eq("_id", BsonString(mixerId.value)))).firstOptionL
    } yield reply

    tReply.map {
      case Some(doc) ⇒ grv.GravityResponse.json(BsonToJsonString(doc))
      case None ⇒
        log.error(s"Can't load ${mixerId}: Not found")
        grv.Gravity.NotFoundResponse
    }
  }

  def getDatasets(user: UserDB.User): grv.Gravity.Handler = { (_: grv.GravityRequest) ⇒
    // The dataset names come back as a JSON array of strings.
    dsAPI.getDatasets(user).map (_.map(nm ⇒ Json.fromString(nm.value))) map Json.fromValues map grv.GravityResponse.json
  }

  def getColumns(user: UserDB.User) = seg1 { dsName ⇒ request ⇒
    // With a second unmatched segment, that segment is read as a column name and its value
    // frequencies are returned; with no such segment, the dataset schema is returned instead.
    request.unmatchedPath.segments.lift(1) match {
      case Some(colName) ⇒
        DataAnalysis.fetchFrequencies(user, Datasets.Name(dsName.value), colName.value).map (v ⇒ grv.GravityResponse.json(v.asJson))
      case None ⇒
        DataAnalysis.fetchSchema(user, Datasets.Name(dsName.value)).map (v ⇒ grv.GravityResponse.json(v.asJson))
    }
  }

  def getList(user: UserDB.User) = seg1 { uuid ⇒ _ ⇒
    fetchMix(user, uuid.value)
  }

  /**
   * Unlike getDetails, this returns only the document's "records" field and not the whole
   * document.
   */
  private def fetchMix(user: UserDB.User, mixId: String): Task[grv.GravityResponse] = {
    val tReply = for {
      mixCollection ← mixCollectionT
      userFilter ← URFilter.accessFilterT(user)
      reply ← mixCollection.findO(cdx.CodexFilter.And(userFilter, cdx.CodexFilter.Eq("_id", BsonString(mixId)))).firstOptionL
    } yield reply

    tReply.map {
      case Some(doc) ⇒
        // If the document JSON fails to parse, is not an object or has no "records" key, the
        // result falls back to an empty array.
        val recordJson = io.circe.parser
          .parse(doc.toJson)
          .toOption
          .flatMap(_.asObject).flatMap(_.apply("records"))
          .getOrElse(Json.arr())
        grv.GravityResponse.json(recordJson)
      case None ⇒
        log.error(s"Can't load $mixId: Not found")
        grv.Gravity.NotFoundResponse
    }
  }

  private
  def toGravityResponse[T](t: T)(implicit encoder: io.circe.Encoder[T]): grv.GravityResponse = grv.GravityResponse.json(t.asJson)

  def dsPanelMatching(user: UserDB.User) = withJsonBody { json ⇒ _ ⇒
    json.as[MatchingRecordsRequest] match {
      case Right(req) ⇒
        dsBuilder.dsPanelMatchingRecords(user, req)
          .map(toGravityResponse(_))
          .onErrorRecover {
            case ex: RuntimeException ⇒
              log.error(s"ds-panel-matching error: $ex")
              grv.Gravity.BadRequestResponse(ex.getMessage)
            case ex: Exception ⇒
              log.error(s"ds-panel-matching error: $ex")
              grv.Gravity.BadRequestResponse("Panel matching error")
          }

      case Left(err) ⇒
        log.error(s"dsPanelMatching can't decode json: $json: $err")
        grv.Gravity.BadRequestResponseT("Can't decode json")
    }
  }

  def postMix(user: UserDB.User) = withJsonBody { json ⇒ _ ⇒
    json.as[MixStatusCheckRequest] match {
      case Right(req) ⇒
        // The runner is built from the request's model, then runs from req.start for up to
        // pullSize records, and the stream is collected into a list. With pullSize 100 and start
        // 0, at most 100 records come back. The response's first field is true exactly when that
        // batch is empty.
        MixRunner.apply(req.model, user)
          .flatMap(_.run(req.start, pullSize).toListL)
          .map(records ⇒ grv.GravityResponse.json(MixStatusCheckResponse(records.isEmpty, records).asJson))

      case Left(err) ⇒
        log.error(s"postMix can't decode json: $json: $err")
        grv.Gravity.BadRequestResponseT("Can't decode json")
    }
  }
}
