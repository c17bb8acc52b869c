/*
 * Builds an ETL step that lists the folders of one IMAP account, chosen by name in the step's
 * JSON. For each incoming record it emits one record per folder, adding the folder's name, message
 * count and unread count. The panel offers the available accounts, sorted, as a select box. Saving
 * decodes the panel results back into Info, and building decodes the same Info to run the flow.
 */
package ambience.etl.mail

import ambience.etl._
import ambience.etl.serverui.PanelBuilder.Context
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.panel.Panel
import ambience.panel.Panel.SelectChoice
import cats.implicits._
import com.alvator.arch.LogMessage.Debug
import com.alvator.arch.LoggingHelper2
import com.alvator.imap.IMapReceiver
import io.circe.generic.auto._
import io.circe.syntax.EncoderOps
import io.circe.Json
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.collection.immutable.Document

object IMAPFolderList extends PanelBuilder with LoggingHelper2 {
  val stepType: ETLStepType = ETLStepType("mail.IMAPFolderList")

  def buildPanel(cxt: Context, step: ETLStep): Task[Panel] = {
    // Missing or undecodable step JSON falls back to an empty account name, so the panel still
    // opens.
    val info    = step.json.as[Info].toOption.getOrElse(Info())
    val account = PanelItem.select("account", "Account", Json.fromString(info.account), accountChoices)

    Task(Panel(List(account)))
  }

  def savePanel(cxt: Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] = Task {
    // A decode failure becomes the Left message; success replaces the step's JSON with the
    // re-encoded Info.
    results.as[Info].bimap(_.message, info => step.copy(json = info.asJson))
  }

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    step.json.as[Info].bimap(err => error(step, err), info => from => IMAPFolderList.run(cxt)(info)(from))

  def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    IMapReceiver(info.account) match {
      case Some(imap) =>
        from.flatMap { doc =>
          // Fans out: a record meeting an account with 3 folders yields 3 records, each with that
          // folder's fields added.
          imap.folders().map(folder => doc ++ toDocument(folder))
        }
      case None =>
        // An unknown account only logs, then yields an empty stream, so every input record is
        // dropped.
        Observable.fromTask(cxt.logT(Debug(s"Account ${info.account} not found"))).flatMap(_ => Observable.empty)
    }

  def toDocument(folder: IMapReceiver.IMapFolder): Document = Document(
    "folder" -> folder.name,
    "count"  -> folder.messageCount,
    "unread" -> folder.unreadCount
  )

  /**
   * Lazy, so the account list is read once on first use and later additions don't appear.
   */
  lazy val accountChoices: List[SelectChoice] = imapReceivers.map(s => SelectChoice(s, Json.fromString(s)))
  lazy val imapReceivers: List[String]        = IMapReceiver.available().toList.sorted

  case class Info(account: String = "")
}
