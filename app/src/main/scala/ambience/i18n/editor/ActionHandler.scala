/*
 * Reads and writes i18n master records and their per-language translation records in MongoDB, and
 * turns request bodies and results into HTTP responses. Update methods load a record, apply the
 * caller's function, save the result, and for masters then stamp the master's lastModified. Each
 * step yields a Task of Either with a LogMessage on the left. Master writes are restricted by the
 * user's access filter, while translation saves match on _id alone. A write counts as successful
 * only when exactly one document matched.
 */
package ambience.i18n.editor

import ambience.arch.EitherTELM
import ambience.framework.URFilter2
import ambience.i18n.common._
import ambience.module.UserDB.User
import com.alvator.arch.{Elixir, LogMessage, LoggingHelper2}
import com.alvator.gravity.Gravity._
import com.alvator.gravity.{GravityRequest, GravityResponse}
import com.alvator.mongodb.{FindOptions, MongoDB, RichMongoCollection, RichMongoDatabase}
import io.circe.{Decoder, Json}
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.model.{Filters, Projections, Updates}

object ActionHandler extends LoggingHelper2 {
  import ambience.gravity.GravityHelper._
  import cats.implicits._
  import org.mongodb.scala.bson.BsonString
  import URFilter2._

  /**
   * Result type shared by the load, save and update methods: a Task whose Left carries the message
   * later logged by asResponse.
   */
  type TELM[T] = Task[Either[LogMessage, T]]

  /**
   * Resolved from Elixir on first use, so the collections below are created only when first
   * needed.
   */
  lazy val mongoDB: MongoDB = Elixir.get[MongoDB]
  lazy val i18nCltn: RichMongoCollection = new RichMongoCollection(mongoDB.database.getCollection("I18N"))
  lazy val i18nTranslationCltn: RichMongoCollection = new RichMongoCollection(mongoDB.database.getCollection("I18NTranslations"))
  lazy val tempDB: RichMongoDatabase = new RichMongoDatabase(mongoDB.temp)

  /**
   * True only when a document with this _id also has a name field; the projection fetches just
   * _id.
   */
  def isValidMaster(i18nId: String): Task[Boolean] =
    i18nCltn.findO(
      Filters.and(
        Filters.eq("_id", BsonString(i18nId)),
        Filters.exists("name")
      ),
      FindOptions.projections(Projections.include("_id"))
    ).firstOptionL.map(_.nonEmpty)

  /**
   * fn runs inside a Task, so an exception it throws fails the Task. The timestamp uses newMI._id,
   * so it targets whatever id fn returns.
   */
  def updateMaster(user: User, i18nId: String)(fn: MasterInfo => MasterInfo): TELM[Unit] = (for {
    masterInfo <- EitherTELM(loadMaster(user, i18nId))
    newMI <- EitherTELM(Task {
      val info: MasterInfo = fn(masterInfo)
      info.asRight[LogMessage]
    })
    _ <- EitherTELM(saveMaster(user, newMI))
    _ <- EitherTELM(updateMasterLastModified(user, newMI._id))
  } yield ()).value

  /**
   * The user is not used here; a missing document gives Left("Not Found"), and DocLoader may also
   * return a Left.
   */
  def loadMaster(user: User, i18nId: String): TELM[MasterInfo] = {
    for {
      d <- i18nCltn.findO(Filters.eq("_id", BsonString(i18nId))).firstOptionL
    } yield d.map(DocLoader.buildMasterInfo).getOrElse(Left(LogMessage.Error("Not Found")))
  }

  def saveMaster(user: User, mi: MasterInfo): TELM[Unit] =
    getAccessFilter(user).flatMap { userFilter =>
      import org.mongodb.scala.bson._
      // Replaces the whole master field with an array of key/value documents, one per pair.
      val newMaster = BsonArray.fromIterable(
        mi.master.map(t => BsonDocument("key" -> t._1, "value" -> t._2))
      )
      i18nCltn.updateOneT(Filters.and(userFilter, Filters.eq("_id", mi._id)), Updates.set("master", newMaster)).map { reply =>
        // Matched rather than modified count is checked, so saving an unchanged array still
        // succeeds.
        if(reply.getMatchedCount == 1) Right(()) else Left(LogMessage.Error("No record matched"))
      }
    }

  def updateMasterLastModified(user: User, i18nId: String): TELM[Unit] = getAccessFilter(user).flatMap { userFilter =>
    i18nCltn.updateOneT(
      Filters.and(userFilter, Filters.eq("_id", i18nId)), Updates.currentDate("lastModified")
    ).map { reply =>
      if(reply.getMatchedCount == 1) Right(()) else Left(LogMessage.Error("No record matched"))
    }
  }

  /**
   * Each translation is saved and, if that succeeds, the master's lastModified is stamped again.
   * The fold keeps the first Left and returns Right(()) when every save succeeds or when there are
   * no translations.
   */
  def updateTranslations(user: User, i18nId: String)(fn: TranslationInfo => TranslationInfo): TELM[Unit] =
    loadTranslations(user, i18nId).flatMap { tInfo =>
      Observable.fromTask(saveTranslation(fn(tInfo))).flatMap { saved =>
        if (saved.isLeft) Observable.now(saved)
        else Observable.fromTask(updateMasterLastModified(user, tInfo.masterId))
      }
    }.foldLeftL(().asRight[LogMessage])((acc, r) => acc.flatMap(_ => r))

  def updateTranslation(user: User, i18nId: String, languageCode: String)(fn: TranslationInfo => TranslationInfo): TELM[Unit] = (for {
    tInfo <- EitherTELM(loadTranslation(user, i18nId, languageCode))
    newTI <- EitherTELM(Task {
      val info: TranslationInfo = fn(tInfo)
      info.asRight[LogMessage]
    })
    _ <- EitherTELM(saveTranslation(newTI))
  } yield ()).value

  def loadTranslation(user: User, i18nId: String, languageCode: String): TELM[TranslationInfo] = {
    val filter = Filters.and(
      Filters.eq("masterId", BsonString(i18nId)),
      Filters.eq("languageCode", BsonString(languageCode))
    )
    for {
      d <- i18nTranslationCltn.findO(filter).firstOptionL
    } yield d.map(DocLoader.buildTranslationInfo)
      .getOrElse(Left(LogMessage.Error("Not Found")))
  }

  def loadTranslations(user: User, i18nId: String): Observable[TranslationInfo] = {

    val filter = Filters.eq("masterId", BsonString(i18nId))

    // Documents that DocLoader cannot build are silently dropped from the stream.
    i18nTranslationCltn.findO(filter).flatMap { doc =>
      Observable.fromIterable(DocLoader.buildTranslationInfo(doc).toOption)
    }
  }

  def loadAllTranslation(user: User, id: String): Task[List[TranslationInfo]] = {

    val filter = Filters.and(
        Filters.eq("masterId", BsonString(id))
    )

    for {
      tdoc <- i18nTranslationCltn.findO(filter)
      tinfo <- Observable.fromIterable(DocLoader.buildTranslationInfo(tdoc).toOption)
    } yield (tinfo)

  }.toListL
  /**
   * Only the requested language codes are returned; an empty code set matches no documents.
   */
  def getTranslation(user: User, el: ExportInfo): Task[List[TranslationInfo]]= {

    val codes: List[BsonString] = el.languageCodes.toList.map{ code =>
      BsonString(code)
    }
    val filter = Filters.and(
      Filters.eq("masterId", BsonString(el.id)),
      Filters.in("languageCode", codes:_*)
    )
    for {
      tdoc <- i18nTranslationCltn.findO(filter)
      t <- Observable.fromIterable(DocLoader.buildTranslationInfo(tdoc).toOption)
    } yield(t)
  }.toListL

  /**
   * headL fails the Task when no document matches or the match cannot be built.
   */
  def getMaster(user: User, id: String): Task[MasterInfo] = {
     val filter = Filters.eq("_id", BsonString(id))

     i18nCltn.findO(filter).flatMap { doc =>
       Observable.fromIterable(DocLoader.buildMasterInfo(doc).toOption)
     }
  }.headL

  def saveTranslation(ti: TranslationInfo): TELM[Unit] = {
    import org.mongodb.scala.bson._
    // empty translations are not stored
    val newTranslation = BsonArray.fromIterable(
      ti.translation.filter(_._2.nonEmpty).map(t => BsonDocument("key" -> t._1, "value" -> t._2))
    )
    // Unlike saveMaster, no access filter is applied here; success still requires exactly one
    // match.
    i18nTranslationCltn.updateOneT(Filters.eq("_id", ti._id), Updates.set("translation", newTranslation)).map { reply =>
      if(reply.getMatchedCount == 1) Right(()) else Left(LogMessage.Error("No record matched"))
    }
  }

  /**
   * fn runs only when the JSON body decodes to T; otherwise the error is logged and a BadRequest
   * naming expected is returned.
   */
  def decode[T](expected: String, request: GravityRequest)(fn: T => Task[GravityResponse])(implicit decoder: Decoder[T]): Task[GravityResponse] = {
    withJsonBody((json: Json) => (request: GravityRequest) =>
      json.as[T] match {
        case Right(t) => fn(t)
        case Left(err) =>
          log.error(s"Can't parse $expected: $err")
          BadRequestResponseT(s"Can't parse $expected")
      }
    )(request)
  }

  /**
   * A Left is logged, and its text becomes the BadRequest body.
   */
  def asResponse(r: Either[LogMessage, Unit]): GravityResponse = r match {
    case Right(_) => OkResponse()
    case Left(msg) =>
      log(msg)
      BadRequestResponse(msg.msg)
  }

  /**
   * For example, col "abc" gives the collection "i18n-import-abc" in the temp database.
   */
  def getTempI18nCollection(col: String): RichMongoCollection = tempDB.getRichCollection(s"i18n-import-$col")

}
