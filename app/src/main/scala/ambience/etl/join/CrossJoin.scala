/*
 * Builds an ETL step that pairs every incoming record with every record of another chain. build
 * decodes the step's Info settings, asks the context to build the named right chain, and passes
 * both to run. buildValue trims each right record and merge combines a pair. The panel methods
 * show and save the same Info settings.
 */
package ambience
package etl
package join

import ambience.etl.serverui.PanelBuilder
import ambience.panel.Panel
import org.mongodb.scala.bson._
import cats.implicits._
import com.alvator.arch.LoggingHelper2
import io.circe._
import io.circe.syntax._
import io.circe.generic.auto._
import monix.eval.Task
import monix.reactive.Observable

import serverui.PanelItem._

object CrossJoin extends PanelBuilder with LoggingHelper2 {
  final case class Info(rightChain: String = "", rightMerge: List[String] = Nil)

  final case class Key(parts: List[Option[BsonValue]])

  override val stepType = ETLStepType("join.CrossJoin")

  override def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] = {
    import step._

    json.as[Info] match {
      case Right(info) =>
        cxt.buildChain(info.rightChain).map { rightFlow => from =>
          run(info, rightFlow)(from)
        }
      case Left(err) => Left(error(step, err))
    }
  }

  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // Settings that fail to decode fall back to an empty Info, so the panel still opens.
    val info = step.json.as[Info].toOption.getOrElse(Info())

    Helpers.getChainChoices(cxt.user, cxt.chainSetId).map { chainChoices =>
      val chainName = select("rightChain", "Right Chain", Json.fromString(info.rightChain), chainChoices)
      val rightMerge = textList("rightMerge", "Right Merge", info.rightMerge)

      Panel(List(chainName, rightMerge))
    }
  }

  override def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] = Task {
    results.as[Info].bimap(_.message, info => step.copy(json = info.asJson))
  }

  // build a list of all the records on the right then stream the left joining each of them
  def run(info: Info,
          rightFlow: BsonFlow)
         (from: Observable[ETLRecord]): Observable[ETLRecord] = {

    // The right chain is fed one empty record. memoize runs it once, when the first left record
    // arrives, and reuses the list for every later one.
    val buildRight = rightFlow(Observable.now(ETLRecord())).map { doc =>
      buildValue(info.rightMerge, doc)
    }.toListL.memoize

    from.flatMap { doc =>
      // Each left record yields one output per right record, so an empty right side produces
      // nothing.
      val cross = buildRight.map(_.map(merge(doc, _))).map(_.iterator)
      Observable.fromIterator(cross)
    }
  }

  def buildValue(fields: List[String], doc: ETLRecord): ETLRecord =
    // "*" keeps the whole right record except _id. Otherwise only listed fields present in doc
    // survive, e.g. fields a,b on {a:1,c:2} give {a:1}.
    if (fields.contains("*"))
      doc - "_id"
    else {
      ETLRecord(fields.flatMap { field =>
        doc.get[BsonValue](field).map(field -> _)
      })
    }

  def merge(left: ETLRecord, right: ETLRecord): ETLRecord = {
    val builder = ETLRecord.builder
    builder ++= left
    builder ++= right
    // _id is removed, so the combined record carries neither side's id.
    builder.result() - "_id"
  }
}
