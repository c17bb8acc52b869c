/*
 * Builds, runs and configures an inner-join ETL step. build decodes the step's Info, builds the
 * right-hand chain and returns a flow that passes incoming records to run. run loads the right
 * side into a map keyed by rightJoin values, then looks each left record up by its leftJoin
 * values. buildPanel and savePanel edit that Info as form fields.
 */
package ambience.etl.join

import org.mongodb.scala.bson.BsonValue
import ambience.etl.Builder.Context
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.etl.{BsonFlow, BuildError, ETLRecord, ETLStep, ETLStepType, Helpers}
import ambience.panel.Panel
import cats.implicits._
import com.alvator.arch.LoggingHelper2
import monix.reactive.Observable
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax.EncoderOps
import com.alvator.arch.LogMessage
import monix.eval.Task

object InnerJoin extends PanelBuilder with LoggingHelper2 {
  val stepType = ETLStepType("join.InnerJoin")

  /**
   * A decode failure becomes a BuildError; an error from building the right chain passes through
   * unchanged.
   */
  def build(cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] = step.json.as[Info] match {
    case Right(info) =>
      cxt.buildChain(info.rightChain).map {
        rightFlow => from => run(cxt, info, rightFlow)(from)
      }
    case Left(err) =>
      Left(error(step, err))
  }

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // Unreadable step JSON falls back to empty defaults so the panel still opens.
    val info = step.json.as[Info].toOption.getOrElse(Info())
    Helpers.getChainChoices(cxt.user, cxt.chainSetId) map {
      chainChoices =>
        val chainName = PanelItem.select("rightChain", "Right Chain", Json.fromString(info.rightChain), chainChoices)
        val leftJoin = PanelItem.textList("leftJoin", "Left Fields", info.leftJoin)
        val rightJoin = PanelItem.textList("rightJoin", "Right Fields", info.rightJoin)
        val rightMerge = PanelItem.textList("rightMerge", "Right Merge", info.rightMerge)
        Panel(List(chainName, leftJoin, rightJoin, rightMerge))
    }
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] = Task {
    // On failure only the decode message is kept; on success the step keeps its other fields and
    // gets the new JSON.
    results.as[Info].bimap(
      err => err.message,
      info => step.copy(json = info.asJson)
    )
  }

  // Each left record is emitted once per matching right record, merged with it; unmatched left records are dropped.
  def run(cxt: Context, info: Info, rightFlow: BsonFlow)
      (from: Observable[ETLRecord]): Observable[ETLRecord] = {

    def getLeftKey(doc: ETLRecord): Key = buildKey(info.leftJoin, doc)
    val lookupInfo: Observable[Map[Key, List[ETLRecord]]] = {
      // memoize makes the right chain run once, with its map shared by every left record; without
      // it each left record would reload the right side.
      Observable.fromTask(loadRight(cxt, info, rightFlow).memoize)
    }
    for {
      doc <- from
      leftKey <- Observable.now(getLeftKey(doc))
      lookup <- lookupInfo
      result <- lookup.get(leftKey).map {
        found => Observable.fromIterable(found).map {
          result => merge(doc, result)
        }
      }.getOrElse(Observable.empty)
    } yield result
  }

  // Runs the right chain once and indexes its records by the right join key.
  def loadRight(cxt: Context, info: Info, rightFlow: BsonFlow): Task[Map[Key, List[ETLRecord]]] = {
    def getRightKey(doc: ETLRecord): Key = buildKey(info.rightJoin, doc)
    def getValue(doc: ETLRecord): ETLRecord = buildValue(info.rightMerge, doc)

    // The right chain is seeded with a single empty record.
    val items = rightFlow(Observable.now(ETLRecord())).map {
      doc => getRightKey(doc) -> getValue(doc)
    }

    items.toListL flatMap {
      list =>
        cxt.logT(LogMessage.Info("Loaded " + list.size + " right records")) map {
          // Records sharing a key keep their arrival order in that key's list.
          _ => list.groupBy(_._1).view.mapValues(_.map(_._2)).toMap
        }
    }
  }

  /**
   * Values follow the field list's order and a missing field gives None, so leftJoin [a] on {a:1}
   * equals rightJoin [b] on {b:1}, and two records both lacking their field also match.
   */
  def buildKey(fields: List[String], doc: ETLRecord): Key = Key(fields.map(f => doc.get(f)))

  def buildValue(fields: List[String], doc: ETLRecord): ETLRecord = {
    // A "*" anywhere in rightMerge keeps every right field except _id; otherwise only listed
    // fields the record has are kept.
    if (fields.contains("*")) doc - "_id"
    else ETLRecord(fields.flatMap { f => doc.get(f).map(f -> _) })
  }

  def merge(left: ETLRecord, right: ETLRecord): ETLRecord = (ETLRecord.builder ++= left ++= right).result()

  final case class Info(
      rightChain: String = "",
      leftJoin: List[String] = Nil,
      rightJoin: List[String] = Nil,
      rightMerge: List[String] = Nil
  )

  final case class Key(parts: List[Option[BsonValue]])
}
