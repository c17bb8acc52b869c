/*
 * Runs a configured processing chain to work out a redirect target and status code, falling back
 * to caller-supplied defaults. runETL packs the request's remaining path, raw query string, query
 * pairs and optional user identity into one BSON document. It runs the chain as the configured ETL
 * user, not the requesting user. It then reads "to" and "code" from the first document the chain
 * emits.
 */
package ambience.redirect

import cats.data.OptionT
import monix.eval.Task
import ambience.api.ChainRunner
import ambience.module.UserDB.User
import ambience.module
import com.alvator.arch.{Elixir, LoggingHelper2}
import com.typesafe.config.Config
import monix.reactive.Observable
import org.mongodb.scala.bson.{BsonArray, BsonDocument, BsonInt32, BsonObjectId, BsonString, Document}

object ETLRunner extends LoggingHelper2 {

  final case class OptResult(optTo: Option[String], optCode: Option[Int])

  final case class Result(to: String, code: Int) {
    /**
     * Each field overrides the default only when present, so OptResult(None, Some(302)) on
     * Result("/a", 301) gives Result("/a", 302).
     */
    def withOverride(opt: OptResult): Result = Result(opt.optTo getOrElse to, opt.optCode getOrElse code)
  }

  lazy val userDB: module.UserDB = Elixir.get[module.UserDB]
  lazy val etlUser: String = Elixir.get[Config].getString("ambience.modules.redirect-edit.etl-user")

  /**
   * Turns a pair like ("q", "x") into {name: "q", value: "x"}.
   */
  def buildParam(tuple: (String, String)): BsonDocument = BsonDocument(("name" -> tuple._1), ("value" -> tuple._2))

  def runETL(chainset: String, chain: String, optUser: Option[User], remainingString: String, query: String, querySeq: Seq[(String, String)], default: Result): Task[Result] = {
    val cr = Elixir.get[ChainRunner]

    val queryArray = BsonArray.fromIterable(querySeq map buildParam)
    val chainSpec = ChainRunner.ChainNameSpec(chainset, chain)
    val baseDoc = Document(
      ("from" -> BsonString(remainingString)),
      ("queryString" -> BsonString(query)),
      ("query" -> queryArray)
    )
    val queryDoc = optUser map { user => baseDoc.updated("username" -> user.name, "userId" -> BsonObjectId(user.id)) } getOrElse baseDoc

    // To get the toURI and code out of the result of the chain
    // If the user was not found or if the result does not return "to" or "code" leave the default values
    val reply = for {
      user <- OptionT(getUser)
      // Only the first emitted document is read. A missing ETL user or an empty chain output
      // leaves the default untouched.
      ret <- OptionT(cr.runChain(user, chainSpec, Observable.now(queryDoc)).firstOptionL map {
        case Some(doc) => Some[OptResult](getResult(doc))
        case None => None
      })
    } yield ret

    reply.value map { ret => default.withOverride(ret.getOrElse(OptResult(None, None))) }
  }

  /**
   * A missing "to" or "code" field leaves that part of the default in place.
   */
  def getResult(doc: Document): OptResult = OptResult(doc.get[BsonString]("to").map(_.getValue), doc.get[BsonInt32]("code").map(_.getValue))

  /**
   * Logs a warning when the ETL user is absent, but passes the lookup result through unchanged.
   */
  def getUser: Task[Option[User]] = userDB.getUserByName(etlUser) map { ret =>
    if (ret.isEmpty) log.warn(s"No ETLUser $etlUser found")
    ret
  }
}
