/*
 * Joins each incoming record with records from a second chain, matching on key fields. `build`
 * decodes the step's JSON settings, builds the right chain and hands both to `run`, while
 * `buildPanel` and `savePanel` turn the same settings into a form and back. `run` loads every
 * right record into a hash map keyed by its join fields, then streams the left records, merging in
 * a match or passing the record through unchanged.
 */
package ambience.etl.join

import ambience.etl._
import ambience.etl.serverui._
import ambience.panel.Panel
import cats.implicits._
import com.alvator.arch.LoggingHelper2
import io.circe._
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.bson._
import scala.collection.mutable

object OuterJoin extends PanelBuilder with LoggingHelper2 {
  final case class Info(
    rightChain: String = "",
    leftJoin: List[String] = Nil,
    rightJoin: List[String] = Nil,
    rightMerge: List[String] = Nil
  )
  final case class Key(parts: List[Option[BsonValue]])

  val stepType = ETLStepType("join.OuterJoin")
  
  /**
   * A settings decode failure becomes a step error; a failure from `buildChain` is returned as it
   * is.
   */
  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    step.json.as[Info] match {
      case Right(info) =>
        cxt.buildChain(info.rightChain).map(run(info, _))
      case Left(err) =>
        Left(error(step, err))
    }

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // Settings that fail to decode open the form with empty defaults.
    val info = step.json.as[Info].toOption.getOrElse(Info())
    Helpers.getChainChoices(cxt.user, cxt.chainSetId).map { chainChoices =>
      Panel(
        List(
          PanelItem.select("rightChain", "Right Chain", Json.fromString(info.rightChain), chainChoices),
          PanelItem.textList("leftJoin", "Left Fields", info.leftJoin),
          PanelItem.textList("rightJoin", "Right Fields", info.rightJoin),
          PanelItem.textList("rightMerge", "Right Merge", info.rightMerge)
        )
      )
    }
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task {
      results.as[Info].bimap(_.message, info =>
        step.copy(json = info.asJson)
      )
    }

  def run(info: Info, rightFlow: BsonFlow)(from: Observable[ETLRecord]): Observable[ETLRecord] = {
    val lookup = mutable.HashMap.empty[Key, ETLRecord]

    def getLeftKey(doc: ETLRecord): Key = buildKey(info.leftJoin, doc)
    def getRightKey(doc: ETLRecord): Key = buildKey(info.rightJoin, doc)
    def getValue(doc: ETLRecord): ETLRecord = buildValue(info.rightMerge, doc)

    // the right chain is read in full into the lookup before the left records are joined
    val buildRight =
      // The right chain is started from one empty record. When two right records share a key, the
      // later one replaces the earlier.
      rightFlow(Observable.now(ETLRecord()))
        .map { doc =>
          lookup += getRightKey(doc) -> getValue(doc)
        }
        .completedL

    from
      .doOnSubscribe(buildRight)
      .flatMap { doc =>
        val leftKey = getLeftKey(doc)
        // Left records without a match are still emitted, which makes this a left outer join.
        Observable.now(lookup.get(leftKey).map(merge(doc, _)).getOrElse(doc))
      }
  }

  def buildKey(fields: List[String], doc: ETLRecord): Key =
    // Missing fields become None, so `["a","b"]` on `{a:1}` gives `Key(List(Some(1), None))`, and
    // records missing the same fields match each other.
    Key(fields.map(f => doc.get[BsonValue](f)))

  def buildValue(fields: List[String], doc: ETLRecord): ETLRecord =
    // `"*"` keeps the whole right record except `_id`.
    if (fields.contains("*")) doc - "_id"
    else ETLRecord(
      fields.flatMap(field =>
        doc.get[BsonValue](field).map(value =>
          field -> value
        )
      )
    )

  def merge(left: ETLRecord, right: ETLRecord): ETLRecord = {
    val builder = ETLRecord.builder
    builder ++= left
    // Right fields are added after the left ones.
    builder ++= right
    builder.result
  }
}
