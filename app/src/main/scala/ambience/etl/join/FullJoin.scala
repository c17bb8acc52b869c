/*
 * Performs a full outer join. The right chain runs once and its records are loaded into an
 * in-memory table keyed by join-field values. Each left record is then emitted merged with every
 * right record that has the same key, or emitted alone if none match. After the left stream ends,
 * right records whose key never matched are emitted unmerged. The panel methods edit and save the
 * Info settings.
 */
package ambience.etl.join

import scala.collection._

import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.etl.{BsonFlow, BuildError, Builder, ETLRecord, ETLStep, ETLStepType, Helpers}
import ambience.panel.Panel
import cats.implicits._
import com.alvator.arch.LoggingHelper2
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.BsonValue

object FullJoin extends PanelBuilder with LoggingHelper2 {

  /**
   * leftJoin and rightJoin are compared by position, so the first left field is matched against
   * the first right field.
   */
  final case class Info(rightChain: String = "", leftJoin: List[String] = Nil, rightJoin: List[String] = Nil)

  /**
   * A field missing from a record gives None, so records that lack the same fields match each
   * other, and empty field lists give every record Key(Nil).
   */
  final case class Key(parts: List[Option[BsonValue]])

  val stepType = ETLStepType("join.FullJoin")

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] = {
    import step.json
    json.as[Info] match {
      case Right(info) =>
        // An error from building the right chain is returned unchanged, and run is only partly
        // applied here, so the left stream becomes the flow's input.
        cxt.buildChain(info.rightChain).map(rightFlow => run(info, rightFlow))
      case Left(err) => Left(error(step, err))
    }
  }

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    val info = step.json.as[Info].toOption.getOrElse(Info())
    import cxt._
    Helpers.getChainChoices(user, chainSetId).map { chainChoices =>
      val chainName = PanelItem.select("rightChain", "Right Chain", Json.fromString(info.rightChain), chainChoices)
      val leftJoin  = PanelItem.textList("leftJoin", "Left Fields", info.leftJoin)
      val rightJoin = PanelItem.textList("rightJoin", "Right Fields", info.rightJoin)
      Panel(List(chainName, leftJoin, rightJoin))
    }
  }

  def savePanel(cxt: PanelBuilder.Context,
                step: ETLStep,
                results: Json): Task[Either[String, ETLStep]] = Task {
    results.as[Info].bimap(_.message, info => step.copy(json = info.asJson))
  }

  def run(info: Info, rightFlow: BsonFlow)(from: Observable[ETLRecord]): Observable[ETLRecord] = {
    val lookup  = mutable.HashMap[Key, List[ETLRecord]]()
    val notSeen = mutable.HashSet[Key]()
    def getRightKey(doc: ETLRecord): Key =
      buildKey(info.rightJoin, doc)
    def getLeftKey(doc: ETLRecord): Key =
      buildKey(info.leftJoin, doc)
    def fromLeft(doc: ETLRecord, leftKey: Key): List[ETLRecord] =
      lookup
        .get(leftKey)
        .map { found =>
          // Removing the key marks every right record under it as matched, so remainder skips
          // them.
          notSeen -= leftKey
          // Right records were prepended while loading, so reversing restores arrival order: right
          // A then B is stored as B::A and emitted as merge(doc, A), merge(doc, B).
          found.map(right => merge(doc, right)).reverse
        }
        .getOrElse(List(doc))

    // right-side records whose key never matched a left record
    def remainder: Observable[ETLRecord] = {
      val all = notSeen.flatMap(key => lookup.get(key)).toList.flatten
      log.info("Remainder: " + all.size)
      Observable.fromIterable(all)
    }

    log.info("buildRight starting")
    // The right chain is seeded with one empty record and drained into lookup.
    val buildRight = rightFlow(Observable.now(ETLRecord()))
      .map { doc =>
        val key = getRightKey(doc)
        lookup.get(key) match {
          case Some(list) =>
            lookup.put(key, doc :: list)
          case None =>
            lookup.put(key, List(doc))
        }
        notSeen += key
      }
      .completedL
      .map(_ => log.info("buildRight completed with " + lookup.size + " keys"))

    val ret = from
      .doOnSubscribe(buildRight)
      .flatMap(doc => Observable.fromIterable(fromLeft(doc, getLeftKey(doc))))
      .++(remainder)

    ret.doOnError(ex => Task(log.error("Error: " + ex, ex))).doOnComplete(Task(log.info("Completed")))
  }

  def buildKey(fields: List[String], doc: ETLRecord): Key =
    Key(fields.map(f => doc.get[BsonValue](f)))

  def merge(left: ETLRecord, right: ETLRecord): ETLRecord = {
    val builder = ETLRecord.builder
    builder ++= left
    builder ++= right
    builder.result()
  }
}
