/*
 * Reads and saves ad hoc report documents in the AdHocReport collection, and manages per-report
 * scratch collections in the temporary database. Report reads and updates are always combined with
 * the user's access filter. save loads the stored document, keeps each field's stored show flag
 * and the stored settings.predefines, then writes settings, fields and lastModified in one update.
 * The temp-collection helpers turn unacknowledged writes into Left values.
 */
package ambience.adhocreport.report.db

import ambience.adhocreport.Model._
import ambience.framework.DocumentManager2.exists
import ambience.framework.UUIDDocumentManager2.withId
import ambience.framework.URFilter2
import ambience.module.UserDB.User
import com.alvator.arch.{Elixir, LogMessage, LoggingHelper2}
import com.alvator.mongodb.{BsonETL, BsonTransform, MongoDB, RichMongoCollection, RichMongoDatabase}
import io.circe.Json
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.bson.{BsonArray, BsonBoolean}
import org.bson.conversions._
import org.mongodb.scala.bson.{BsonDocument, BsonString}
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.model.Filters.{and, eq => mEQ}
import org.mongodb.scala.model.Updates._

object AdhocReportDB extends LoggingHelper2 {
  /**
   * Lazy, so the MongoDB instance is looked up only when a member below is first used.
   */
  lazy val mongoDB: MongoDB = Elixir.get[MongoDB]
  lazy val adhocReportCltn: RichMongoCollection = new RichMongoCollection(mongoDB.database.getCollection("AdHocReport"))
  lazy val tempDB: RichMongoDatabase = new RichMongoDatabase(mongoDB.temp)

  /**
   * Yields None when no document with this id passes the access filter, or when its JSON does not
   * parse.
   */
  def getData(user: User, uuid: String): Task[Option[Json]] = for {
    filter  <- URFilter2.accessFilterT(user)
    optDoc  <- adhocReportCltn.findO(and(filter, mEQ("_id", BsonString(uuid)))).firstOptionL
  } yield optDoc.flatMap(doc => io.circe.parser.parse(doc.toJson).toOption)

  /**
   * Yields Left when the report is not found, the update is not acknowledged, or the update fails.
   */
  def save(user: User, id: String, adhocReport: AdhocReport): Task[Either[String, Unit]] = for {
    accessFilter        <- URFilter2.accessFilterT(user)
    currentAdhocReport  <- adhocReportCltn.findO(and(accessFilter, BsonDocument("_id" -> BsonString(id)))).firstOptionL
    adhocOpt            <- adhocReportCltn.findO(and(accessFilter, BsonDocument("_id" -> BsonString(id)))).firstOptionL
    fieldsShowMap       <- Task(adhocOpt.flatMap(getFieldShowMap).getOrElse(Map.empty))

    rslt <- {
      if (currentAdhocReport.isEmpty) Task(Left(s"Adhoc Report not found with id:$id"))
      else {
        val fields =
          adhocReport.fields.map { field =>
            val show =
              // A stored show flag overrides the incoming one. With stored {"a" -> false},
              // incoming field a with show=true is saved with show=false, and a field missing from
              // the stored map keeps its own value.
              fieldsShowMap.get(field.name) match {
                case Some(v)  => v
                case _        => field.show
              }
            val field2 = field.copy(show = show)

            BsonDocument(field2.asJson.noSpaces)
          }

        val settingsJson = prepareSettingsJson(adhocReport, currentAdhocReport)
        val updates = combine(
          set("settings", Document(settingsJson.noSpaces)),
          set("fields"  , fields),
          currentDate("lastModified")
        )

        // Documents without a name field are not matched, and an acknowledged update that matched
        // nothing still yields Right.
        val filters = and(accessFilter, withId(id), exists("name"))

        adhocReportCltn.updateOneT(filters, updates)
          .map(reply => if (reply.wasAcknowledged()) Right(()) else Left("Update was not acknowledge"))
          .onErrorRecover { case err => Left(s"Update failed: ${err.getMessage}") }
      }
    }
  } yield rslt

  /**
   * Copies settings.predefines from the stored document into the incoming settings, replacing any
   * predefines key already there; with no stored document or no predefines, the incoming settings
   * are returned as is.
   */
  def prepareSettingsJson(adhocReport: AdhocReport, currentAdhocReport: Option[Document]): Json = {
    import Settings._

    val predefinesOpt: Option[Json] =
      currentAdhocReport
        .flatMap(BsonETL.get(_, "settings.predefines"))
        .map(BsonTransform.toJson)

    val settings = adhocReport.settings
    val settingsJson = settings.asJson

    predefinesOpt match {
      case None       => settingsJson
      case Some(json) => settingsJson.mapObject(_.add("predefines", json))
    }
  }

  /**
   * Yields None without a fields array. Entries that are not documents are skipped, a missing name
   * becomes an empty-string key, a missing show flag becomes false, and a later duplicate name
   * wins.
   */
  def getFieldShowMap(adhocReportDoc: Document): Option[Map[String, Boolean]] =
    adhocReportDoc.get[BsonArray]("fields").map { arr =>
      arr.toArray.collect {
        case bdoc: BsonDocument  =>
          val doc = Document(bdoc)
          val name = doc.get[org.bson.BsonString]("name").map(_.getValue).getOrElse("")
          val show = doc.get[BsonBoolean]("show").exists(_.getValue)

          name -> show
      }.toMap
    }

  def clearTempCltn(cltnName: String): Task[Unit] = tempDB.getRichCollection(cltnName).dropT()

  def fetchReportData(cltnName: String, agg: List[Bson], user: User): Observable[Document] =
    tempDB
      .getRichCollection(cltnName)
      .aggregateO(agg: _*)

  /**
   * Emits the single result of writeToTempCltnT.
   */
  def writeToTempCltnO(cltnName: String)(data: Seq[Document]): Observable[Either[LogMessage, Long]] =
    Observable.fromTask(writeToTempCltnT(cltnName)(data))

  /**
   * Right carries the number of documents passed in, and insert errors become Left instead of
   * failing the task.
   */
  def writeToTempCltnT(cltnName: String)(data: Seq[Document]): Task[Either[LogMessage, Long]] =
    tempDB.getRichCollection(cltnName)
      .insertManyT(data)
      .map(result => if (result.wasAcknowledged()) Right(data.size.toLong) else Left(LogMessage.Error("Write to temporary collection is not acknowledge")))
      .onErrorRecover({ case e => Left(LogMessage.Error(e.getMessage)) })

  /**
   * Deletes documents whose type is "Row". Errors are not recovered here, so they fail the task.
   */
  def deleteGroupRowsT(cltnName: String): Task[Either[LogMessage, Unit]] = {
    val filter: Bson = mEQ("type", BsonString("Row"))

    tempDB.getRichCollection(cltnName)
      .deleteManyT(filter)
      .map(result => if (result.wasAcknowledged()) Right(()) else Left(LogMessage.Error("Unable to delete group Rows")))
  }
}
