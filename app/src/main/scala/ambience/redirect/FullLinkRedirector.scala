/*
 * Answers redirect requests by looking up the unmatched request path in the "Redirects" collection
 * and replying with a Location header. Authentication is optional, and any user is passed to the
 * ETL step. A document with a chainset, when ETLRunner has an etl user, lets ETLRunner compute the
 * target; otherwise the incoming query parameters are re-encoded and appended to the stored
 * location. Relative targets are prefixed with the project's web URL.
 */
package ambience.redirect

import com.alvator.arch.{Elixir, LoggingHelper2}
import ambience.api.LinkRedirector
import ambience.module.{CustomOAuth2Client, ProjectConfig, UserDB}
import com.alvator.codex.{CodexCollection, CodexDB, CodexFilter}
import com.alvator.gravity.Gravity.{Handler, Header, Headers, NotFoundResponse, NotFoundResponseT, Status}
import com.alvator.gravity.GravityResponse
import monix.eval.Task
import monix.execution.Scheduler
import org.mongodb.scala.bson.{BsonBoolean, BsonInt32, BsonString, BsonValue}
import org.mongodb.scala.bson.collection.immutable.Document
import org.owasp.encoder.Encode

class FullLinkRedirector(oAuth2Client: CustomOAuth2Client, db: CodexDB) extends LinkRedirector with LoggingHelper2 {

  implicit val scheduler: Scheduler      = monix.execution.Scheduler.global

  lazy val cltnT: Task[CodexCollection] =
    db.getCodexCollection("Redirects")

  lazy val projectConfig: ProjectConfig = Elixir.get[ProjectConfig]

  override def route: Handler =
    request => {

      val segs       = request.unmatchedPath.segments
      val parameters = request.parameters.items.map(kv => kv.name -> kv.value)

      // Segments "a" and "b" give "/a/b"; no segments give "/", so stored urls must start with a
      // slash.
      val remainsText = segs.map(_.value).mkString("/", "/", "")

      oAuth2Client.optAuthenticated { optUser =>
        redirecting(optUser, remainsText, parameters)
      }(request)
    }

  def redirecting(
      optUser: Option[UserDB.User],
      remainsText: String,
      parameters: Seq[(String, String)]): Handler =
    _ => {

      log.info(s"remainsText = $remainsText")

      // Only enabled documents whose url equals the path exactly can match, and only the first
      // match is used.
      val filter = CodexFilter.And(
        CodexFilter.Eq("url",     BsonString(remainsText)),
        CodexFilter.Eq("enabled", BsonBoolean(true))
      )

      val toptdoc =
        for {
          cltn   <- cltnT
          optdoc <- cltn.findO(filter).firstOptionL
        } yield {
          optdoc
        }

      toptdoc flatMap {

        case Some(doc) =>
          val code = extractStatusCode(doc)

          // A missing location becomes "", which isBadLocation rejects unless the ETL step
          // supplies a target.
          val defaultLocation = doc.get[BsonString]("location").map(_.getValue).getOrElse("")

          etl(optUser, doc, remainsText, parameters,
              ETLRunner.Result(defaultLocation, code)) map { res =>

            log.info(s"got location: ${res.to}")

            // Empty, query-only or fragment-only targets give a 404 instead of a redirect.
            if (isBadLocation(res.to)) {

              NotFoundResponse("No location found")
            } else {
              GravityResponse(
                Status(res.code),
                Headers(Header.Location(buildLocation(res.to)))
              )
            }
          }

        case None =>
          NotFoundResponseT(s"redirect $remainsText not found")
      }
    }

  def buildLocation(to: String): String =
    // Absolute http or https targets pass unchanged; "/docs" becomes WebURL + "/docs", and
    // stripping the slash avoids a double slash.
    if (to.startsWith("http:") || to.startsWith("https:"))
      to
    else
      projectConfig.WebURL + "/" + to.stripPrefix("/")

  def extractStatusCode(doc: Document): Int =
    // String codes go through the overload below; Int32 codes are used as stored; a missing field
    // or other type gives 307.
    doc.get[BsonValue]("statusCode") match {
      case Some(bs: BsonString) => extractStatusCode(bs)
      case Some(bi: BsonInt32)  => bi.getValue
      case _                    => 307
    }

  /**
   * Any string other than the two shared constants falls back to 307.
   */
  def extractStatusCode(bs: BsonString): Int = bs.getValue match {
    case Shared.Http308 => 308
    case Shared.Http303 => 303
    case _              => 307
  }

  def isBadLocation(s: String): Boolean =
    // Trimming first makes whitespace-only targets count as empty.
    s.trim().isEmpty || s.trim().startsWith("?") || s.trim().startsWith("#")

  def etl(
      optUser: Option[UserDB.User],
      doc: Document,
      remainsText: String,
      parameters: Seq[(String, String)],
      defRes: ETLRunner.Result
  ): Task[ETLRunner.Result] = {

    val parametersString: String = combineQuery(parameters)

    val chainset = doc.get[BsonString]("chainset").map(_.getValue).getOrElse("")
    log.info(s"chainset $chainset")
    // The ETL path gets both the encoded query string and the raw pairs.
    if (chainset.nonEmpty && ETLRunner.etlUser.nonEmpty) {
      val chain = doc.get[BsonString]("chain").map(_.getValue).getOrElse("")

      log.info(s"got chainset: $chainset and chain $chain")

      ETLRunner
        .runETL(chainset, chain, optUser, remainsText, parametersString, parameters, defRes)
    } else if (parametersString.isEmpty) {
      Task.now(ETLRunner.Result(s"${defRes.to}", defRes.code))
    } else if (defRes.to contains "?") {
      Task.now(ETLRunner.Result(s"${defRes.to}&$parametersString", defRes.code))
    } else {
      Task.now(ETLRunner.Result(s"${defRes.to}?$parametersString", defRes.code))
    }
  }

  /**
   * Names and values are encoded separately, so "=" or "&" inside them cannot split pairs; no
   * parameters give "".
   */
  def combineQuery(parameters: Seq[(String, String)]): String =
    parameters
      .map(pair => Encode.forUriComponent(pair._1) + "=" + Encode.forUriComponent(pair._2))
      .mkString("&")
}
