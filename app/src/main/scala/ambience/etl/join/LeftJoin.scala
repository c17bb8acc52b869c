/*
 * Left-joins each incoming record against the output of another, named chain. Building decodes the
 * step's JSON into Info and builds that right chain. Running it runs the right chain once, keys
 * its records by the right fields and keeps the merge fields as values. Each left record is keyed
 * by the left fields: a match gives one merged record per right value, and a miss passes the left
 * record on unchanged. The panel methods edit and save the same Info.
 */
package ambience.etl.join

import ambience.etl.Builder.Context
import ambience.etl.{BsonFlow, BuildError, ETLRecord, ETLStep, ETLStepType, Helpers}
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.etl.serverui.PanelBuilder.Context as PanelContext
import ambience.panel.Panel
import cats.implicits.*
import com.alvator.arch.{LogMessage, LoggingHelper2}
import io.circe.generic.auto.*
import io.circe.Json
import io.circe.syntax.*
import monix.eval.Task
import monix.reactive.Observable
import org.bson.BsonValue

object LeftJoin extends PanelBuilder, LoggingHelper2 {
  final case class Info(rightChain: String  = "",
                        leftJoin: List[String]   = Nil,
                        rightJoin: List[String]  = Nil,
                        rightMerge: List[String] = Nil)

  /**
   * One optional value per join field, in field order; a field that is absent becomes None, so two
   * records both lacking a field still match on it.
   */
  final case class Key(parts: List[Option[BsonValue]])

  override val stepType: ETLStepType = ETLStepType("join.LeftJoin")

  def build(cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] =
    step.json.as[Info] match {
      case Right(info) =>
        // If the right chain fails to build, that error is returned and no flow is created.
        cxt.buildChain(info.rightChain).map { rightFlow => from => run(cxt, info, rightFlow)(from) }
      case Left(err) => Left(error(step)(err))
    }

  def buildPanel(cxt: PanelContext, step: ETLStep): Task[Panel] = {
    // Step JSON that does not decode falls back to an empty Info, so the panel still opens.
    val info = step.json.as[Info].toOption.getOrElse(Info())
    Helpers.getChainChoices(cxt.user, cxt.chainSetId).map { chainChoices =>
      val chainName  = PanelItem.select("rightChain", "Right Chain", Json.fromString(info.rightChain), chainChoices)
      val leftJoin   = PanelItem.textList("leftJoin", "Left Fields", info.leftJoin)
      val rightJoin  = PanelItem.textList("rightJoin", "Right Fields", info.rightJoin)
      val rightMerge = PanelItem.textList("rightMerge", "Right Merge", info.rightMerge)
      Panel(List(chainName, leftJoin, rightJoin, rightMerge))
    }
  }

  def savePanel(cxt: PanelContext, step: ETLStep, results: Json): Task[Either[String, ETLStep]] = Task {
    results.as[Info].bimap(
      _.message,
      { info =>
        val json = info.asJson
        step.copy(json = json)
      }
    )
  }

  def run(cxt: Context, info: Info, rightFlow: BsonFlow)(from: Observable[ETLRecord]): Observable[ETLRecord] = {
    def getLeftKey(doc: ETLRecord) = buildKey(info.leftJoin, doc)
    // the right side is loaded once and shared by every left record
    val lookupInfo = Observable.fromTask(loadRight(cxt, info, rightFlow).memoize)
    for {
      doc     <- from
      leftKey <- Observable.now(getLeftKey(doc))
      lookup  <- lookupInfo
      result  <-
        lookup.get(leftKey).map { found =>
          Observable.fromIterable(found).map(merge(doc, _))
        }.getOrElse(Observable.now(doc))
    }
    yield result
  }

  def loadRight(cxt: Context, info: Info, rightFlow: BsonFlow): Task[Map[Key, List[ETLRecord]]] = {
    def getRightKey(doc: ETLRecord) = buildKey(info.rightJoin, doc)
    def getValue(doc: ETLRecord) = buildValue(info.rightMerge, doc)
    // The right chain is started from a single empty record, so its output comes from its own
    // steps alone.
    rightFlow(Observable.now(ETLRecord.apply())).map { doc =>
      getRightKey(doc) -> getValue(doc)
    }.toListL.flatMap { pairs =>
      val size = pairs.size
      log.info(s"${cxt.chainSetName.chainsetName}:${cxt.position.chainName}[${cxt.position.stepIdx}] " +
        s"Loaded $size right records")
      cxt.logT(LogMessage.Info(s"Loaded $size right records")).map { _ =>
        // Right records that share a key are all kept under that key.
        pairs.groupBy(_._1).view.mapValues(_.map(_._2)).toMap
      }
    }
  }

  def buildKey(fields: List[String], doc: ETLRecord): Key = {
    Key(fields.map(doc.get[BsonValue]))
  }

  def buildValue(fields: List[String], doc: ETLRecord): ETLRecord = {
    // "*" keeps the whole right record except _id; otherwise any listed field the record lacks is
    // left out.
    if (fields.contains("*"))
      doc - "_id"
    else {
      ETLRecord.apply(
        fields.flatMap { field =>
          doc.get[BsonValue](field).map(field -> _)
        }
      )
    }
  }

  def merge(left: ETLRecord, right: ETLRecord): ETLRecord = {
    val builder = ETLRecord.builder
    builder ++= left
    builder ++= right
    builder.result()
  }
}
