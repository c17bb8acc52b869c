/*
 * Keeps one banner document in the Banners collection, keyed by a configured uuid, in step with
 * the licence expiry date. run waits for the startup delay, then upserts the banner through
 * updateBanner when a date exists, or deletes it through clearBanner. Settings and collection are
 * lazy, so Elixir is only asked for them on first use.
 */
package ambience
package banner

import java.time.{ LocalDate, ZoneId }
import scala.concurrent.duration.FiniteDuration
import scala.jdk.DurationConverters._

import com.alvator.arch.Elixir
import com.alvator.arch.param.Template
import com.alvator.codex._
import com.typesafe.config.Config
import monix.eval.Task
import monix.execution.Scheduler
import org.mongodb.scala.bson._
import org.mongodb.scala.bson.collection.immutable.Document

import ambience.arch.Arch.pad2
import ambience.module.LicenceConfig

object LicenceExpiryBanner {
  val ExpiryDateKey = "expiryDate"
  val OneDayMs      = 86400000L

  lazy val leConfig        = Elixir.get[Config].getConfig("ambience.banner.licence-expiry")
  lazy val uuid            = leConfig.getString("uuid")
  lazy val startupDelay: FiniteDuration = leConfig.getDuration("startup-delay").toScala
  lazy val expiryWarnDays  = leConfig.getInt("warn-days")
  lazy val title           = leConfig.getString("title")
  lazy val message         = leConfig.getString("message")
  lazy val color           = leConfig.getString("color")
  lazy val textColor       = leConfig.getString("text-color")

  lazy val cltnT   = Elixir.get[CodexDB].getCodexCollection("Banners")
  /**
   * Upsert and delete both match this single _id, so repeated runs replace or remove the same
   * document and never add another.
   */
  lazy val idFilter = CodexFilter.Eq("_id", BsonString(uuid))

  // Shows the banner when the licence has an expiry date, otherwise removes it
  def run(): Unit = {
    val lcfg = Elixir.get[LicenceConfig]

    (LicenceConfig.getExpiryDate(lcfg.config) match {
      case Some(date) => updateBanner(date)
      case None       => clearBanner()
    }).delayExecution(startupDelay).runAsyncAndForget(Scheduler.global)
  }

  def updateBanner(date: LocalDate): Task[Unit] = {
    val ms     = date.atStartOfDay(ZoneId.systemDefault).toEpochSecond * 1000L
    // The window runs from warn-days before midnight at the start of the expiry day, in the system
    // zone, to one day after that midnight. With warn-days 14, that spans 15 days in total.
    val start  = ms - (expiryWarnDays * OneDayMs)
    val end    = ms + OneDayMs
    val expiry = date.getYear + "-" + pad2(date.getMonth.getValue) + "-" + pad2(date.getDayOfMonth)

    val lookup     = Map(ExpiryDateKey -> expiry)
    // lift makes the map return an Option, so template keys other than expiryDate yield None.
    val lookupFunc = lookup.lift

    val doc   = Document(
      "_id"         -> BsonString(uuid),
      "title"       -> BsonString(title),
      "message"     -> BsonString(Template(message).substitute(lookupFunc)),
      "tsRange"     -> Document(
        "from" -> BsonDateTime(start), "to" -> BsonDateTime(end)
      ),
      "enabled"     -> BsonBoolean(true),
      "dismissible" -> BsonBoolean(false),
      "color"       -> BsonString(color),
      "textColor"   -> BsonString(textColor),
      "roles"       -> BsonArray.fromIterable(Nil),
      "lastModified"-> BsonDateTime(System.currentTimeMillis()),
      "displayedId" -> BsonString(uuid)
    )

    // The collection comes from a Task and is resolved only when this runs, and void discards the
    // write result.
    cltnT.flatMap(_.upsertOneT(idFilter, doc).void)
  }

  def clearBanner(): Task[Unit] = cltnT.flatMap(_.deleteOneT(idFilter).void)

}
