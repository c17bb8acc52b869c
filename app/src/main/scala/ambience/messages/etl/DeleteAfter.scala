/*
 * Adds an ETL step that deletes old messages. buildPanel and savePanel convert between a step's
 * JSON config and Info, which holds a status and an age in days, and build decodes the same config
 * to wire run into the flow. For each incoming record, run asks DeleteAfterHelper to delete
 * messages older than that many days (either all messages or only read ones) and emits one result
 * record, logged as OK or with the error message. The MongoDB-backed helpers are created lazily on
 * first use.
 */
package ambience.messages.etl

import ambience.etl.{BsonFlow, ETLRecord, ETLStep, ETLStepType, BuildError, Builder}
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.messages.DeleteAfterHelper
import ambience.messages.db.{InboxMongoDB, MessagesMongoDB}
import ambience.panel.Panel
import ambience.panel.Panel.SelectChoice
import cats.implicits._
import com.alvator.arch.{Elixir, LogMessage, LoggingHelper2}
import com.alvator.mongodb.MongoDB
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax.EncoderOps
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.BsonString

/** DeleteAfter ETL Step. */

object DeleteAfter extends PanelBuilder with LoggingHelper2 {
  val stepType: ETLStepType = ETLStepType("messages.DeleteAfter")

  /** Mongo DB. */

  private lazy val mongoDB = Elixir.get[MongoDB]

  /** Messages DB. */

  lazy val messagesDB = new MessagesMongoDB(mongoDB)

  /** Inbox DB. */

  lazy val inboxDB = new InboxMongoDB(mongoDB)

  /** Delete After Helper. */

  lazy val deleteAfterHelper = new DeleteAfterHelper(messagesDB, inboxDB)

  /** All (read/unread) status. */

  val ALL = "All"

  /** Read only status. */

  val READ = "Read"

  /** Minutes in a day. */

  val MinutesInDay = 24 * 60

  /** Status choices. */

  private val StatusChoices = List(SelectChoice("All (read/unread)", Json.fromString(ALL)),
                                   SelectChoice("Read only",         Json.fromString(READ)))

  /** Configuration info.
   *
   *  @param status Message status
   *  @param days   Delete all messages older than this
   */

  final case class Info(status: String = ALL, days: Int = 2)

  /** Info JSON. */

  private val InfoJson = Info().asJson

  /** Build configuration panel. */

  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // Merging the step's JSON over the defaults means any key it lacks takes its value from
    // Info(). If decoding still fails, the full defaults are used.
    val json = InfoJson.deepMerge(step.json)
    val info = json.as[Info].toOption.getOrElse(Info())
    val days = PanelItem.integer("days", "Days",      info.days)
    val stat = PanelItem.select( "status", "Status",  { Json.fromString(info.status) }, StatusChoices)
    Task { Panel(List(days, stat)) }
  }

  /** Save configuration panel. */

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task {
      // A decoding failure becomes the Left error text. On success, the step's JSON is replaced by
      // the re-encoded Info.
      results.as[Info].bimap(_.message, { info =>
        val json = info.asJson
        step.copy(json = json)
      })
    }

  /** Run from config.
   *
   *  @param cxt  Builder context
   *  @param info DeleteAfter info
   */

  def run(cxt: Builder.Context, info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    // The deletion runs once per incoming record, and the record's content is not used.
    from.flatMap { _ =>
      // Any status other than "All", including an unrecognised string, is treated as Read.
      val status = if (info.status == ALL) DeleteAfterHelper.Status.All else DeleteAfterHelper.Status.Read
      // For example, days = 2 gives 2 * 1440 = 2880 minutes.
      val minutes = MinutesInDay * info.days
      Observable.fromTask {
        deleteAfterHelper.run(status, minutes).flatMap {
          case Left(msg) =>
            cxt.logRecord(ETLRecord("result" -> BsonString(msg)),
                          LogMessage.Error("DeleteAfter Send Failed: " + msg))
          case Right(_) =>
            cxt.logRecord(ETLRecord("result" -> BsonString("OK")), LogMessage.None)
        }
      }
    }

  /** Build from config. */

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    // Uses the same default merge as buildPanel, but here a decoding failure becomes a BuildError
    // rather than falling back to Info().
    InfoJson.deepMerge(step.json).as[Info].bimap(error(step, _), run(cxt, _))
}
