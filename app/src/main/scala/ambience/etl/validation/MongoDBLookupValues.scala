/*
 * Validates records by checking that a chosen field holds one of the distinct values of a field in
 * a MongoDB collection, and marks records invalid when the value is missing or not found. The
 * panel methods read and write an Info config stored as the step's JSON. build decodes that config
 * and hands each record stream to run, which fetches the lookup values once per stream.
 */
package ambience
package etl
package validation

import ambience.bson.BsonETL
import ambience.etl.mongodb.ConnectionPool
import ambience.etl.serverui.{ PanelBuilder, PanelItem }
import ambience.etl.validation.ValidationCategory.invalid
import ambience.etl.validation.Messages.missingValue
import ambience.etl.validation.Messages.invalidValue
import ambience.panel.Panel
import ambience.panel.Panel.SelectChoice
import cats.implicits.*
import io.circe.Json
import io.circe.generic.auto.*
import io.circe.syntax._
import com.alvator.mongodb.RichMongoCollection
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.collection.immutable.Document

object MongoDBLookupValues extends PanelBuilder:
  import PanelBuilder.Context
  import PanelItem.*

  val stepType = ETLStepType("validation.MongoDBLookupValues")

  /**
   * Lazy, so the sorted pool names are read once, on first use.
   */
  lazy val Choices =
    ConnectionPool.getPoolNames().toList.sorted.map(x => SelectChoice(x, Json.fromString(x)))

  case class Info(
      field: String = "",
      pool: String = "",
      collection: String = "",
      cltnField: String = ""
  )

  override def buildPanel(cxt: Context, step: ETLStep): Task[Panel] =
    // Absent or malformed JSON falls back to an empty Info, so the panel still opens with blank
    // fields.
    val info = step.json.as[Info].toOption.getOrElse(Info())

    // Collection choices depend on the saved pool, and an empty pool gives an empty list.
    getCollections(info.pool).map { cltns =>
      val field = text("field", "Field", info.field)
      val poolField = select("pool", "Database", Json.fromString(info.pool), Choices, true)
      val collectionField =
        select("collection", "Collection", Json.fromString(info.collection), cltns)
      val dsField = text("cltnField", "Collection Field", info.cltnField)
      Panel(List(field, poolField, collectionField, dsField))
    }

  override def savePanel(cxt: Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task(
      results
        .as[Info]
        .bimap(_.message, info => step.copy(json = info.asJson))
    )

  override def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    step
      .json
      .as[Info]
      .bimap(err => error(step, err), info => (from: Observable[ETLRecord]) => run(info)(from))

  def run(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    val optCltn =
      ConnectionPool
        .getPool(info.pool)
        .map(db => RichMongoCollection(db.getCollection(info.collection)))
    // distinct values of the lookup field, fetched once and shared by all records
    val oChoices =
      Observable
        .fromTask(
          optCltn.map(_.distinctO(info.cltnField).toListL)
            .getOrElse(Task.now(Nil))
            .memoize
        )

    for
      doc <- from
      choices <- oChoices
      out <- Observable(
        BsonETL.get(doc, info.field) match
          case Some(v) if !choices.contains(v) =>
            invalid(doc, invalidValue(doc, info.field, Some(String.valueOf(v))))

          case None =>
            invalid(doc, missingValue(doc, info.field))

          case _ =>
            doc
      )
    yield out

  def getCollections(db: String): Task[List[SelectChoice]] =
    // An empty name returns no choices without asking the pool.
    if db.isEmpty then Task(Nil)
    else
      ConnectionPool
        .getCollectionNames(db)
        .map { set =>
          set.toList.sorted.map(x => SelectChoice(x, Json.fromString(x)))
        }
