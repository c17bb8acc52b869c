/*
 * Validates records by checking that a chosen field's value appears in a field of a MongoDB
 * collection. buildPanel and savePanel move the step's settings between the stored step JSON and a
 * form that lists the known pools and their collections. build decodes the same Info and passes it
 * to run, which turns the input stream into a validated output stream. run fetches the collection
 * field's distinct values once and flags each record whose value is missing or not among them.
 */
package ambience
package etl
package validation

import ambience.bson.BsonETL.{get => getValue}
import ambience.etl.mongodb.ConnectionPool
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.etl.validation.Messages._
import ambience.etl.validation.ValidationCategory.invalid
import ambience.panel.Panel
import ambience.panel.Panel.SelectChoice
import cats.implicits._
import com.alvator.arch.LogMessage.Error
import com.alvator.mongodb.{FindOptions, RichMongoCollection}
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.model.{Filters, Projections}

object MongoDBContainsValue
  extends PanelBuilder {

  val stepType: ETLStepType = ETLStepType("validation.MongoDBContainsValue")

  /**
   * The empty defaults let buildPanel show a blank form when no settings can be decoded; field is
   * read from each record, while cltnField is read from the collection.
   */
  case class Info(
    field: String = "",
    pool: String = "",
    collection: String = "",
    cltnField: String = "")

  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    import PanelItem._

    // Step JSON that is missing or malformed yields an empty form instead of an error.
    val info = step.json.as[Info].toOption getOrElse Info()

    for {
      // An empty pool name gives no collection choices and makes no database call.
      cltns <- getCollections(info.pool)
    } yield {
      val field = text  ("field",      "Field", info.field)
      val pool  = select("pool",       "Database", Json.fromString(info.pool), Choices, true)
      val cltn  = select("collection", "Collection", Json.fromString(info.collection), cltns)
      val ds    = text  ("cltnField",  "Collection Field", info.cltnField)

      Panel(List(field, pool, cltn, ds))
    }
  }

  override def savePanel(
    cxt:     PanelBuilder.Context,
    step:    ETLStep,
    results: Json
  ): Task[Either[String, ETLStep]] = Task {
    // A decode failure becomes a Left holding the circe message; on success the step's JSON is
    // replaced with the re-encoded Info.
    results.as[Info].bimap(
      err  => err.message,
      info => step.copy(json = info.asJson)
    )
  }

  override def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    // run(cxt) is partially applied, so the decoded Info becomes a function from the input
    // Observable to the output Observable.
    step.json.as[Info].bimap(err => error(step, err), run(cxt))

  def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] = {
    // None here means the pool could not be resolved; source below then logs an error when records
    // start.
    val optCltn =
      ConnectionPool.getPool(info.pool)
        .map(db => new RichMongoCollection(db.getCollection(info.collection)))

    // The observable built here is discarded; the result below is checked against the distinct values
    optCltn match {
      case Some(cltn) =>
        from.mapEval { doc =>
          getValue(doc, info.field) match {
            case Some(value) =>
              val filter = Filters.eq(info.cltnField, value)
              val projection = Some(Projections.include("_id"))
              val limit = Some(1)
              val options = FindOptions(projection, limit = limit)

              cltn.findO(filter, options).firstOptionL map {
                case Some(_) => doc
                case None    => invalid(doc, invalidValue(doc, info.field, Some(String.valueOf(value))))
              }
            case None =>
              Task.now(invalid(doc, missingValue(doc, info.field)))
          }
        }
      case None =>
        cxt.logStart(
          from,
          Error("Can't load collection from " + info.pool)
        ).map(doc => invalid(doc, missingValue(doc, info.field)))
    }

    // memoize makes the distinct query run at most once, although oChoices is subscribed once per
    // record. With no collection the list is empty, so every record with a value is flagged
    // invalid.
    val oChoices = Observable.fromTask(
      optCltn
        .map(_.distinctO(info.cltnField).toListL)
        .getOrElse(Task.now(Nil))
        .memoize
    )

    // Every input record yields exactly one output. A missing field is flagged as missingValue,
    // and an unmatched value is flagged as invalidValue. A missing pool is logged when records start.
    val source = if (optCltn.isEmpty) cxt.logStart(from, Error("Can't load collection from " + info.pool)) else from
    source.flatMap { doc =>
      for {
        choices <- oChoices
        // With choices List(1, 2), a value of 3 is flagged invalid with the text "3", while a
        // record lacking the field gets missingValue.
        out <- Observable(getValue(doc, info.field) match {
          case Some(v) =>
            if (!choices.contains(v))
              invalid(doc, invalidValue(doc, info.field, Some(String.valueOf(v))))
            else
              doc
          case _ =>
            invalid(doc, missingValue(doc, info.field))
        })
      } yield out
    }
  }

  /**
   * Being lazy, the pool names are read and sorted once on first use, so pools added later do not
   * appear.
   */
  lazy val Choices: List[SelectChoice] =
    ConnectionPool.getPoolNames()
      .toList.sorted
      .map(n => SelectChoice(n, Json.fromString(n)))

  def getCollections(db: String): Task[List[SelectChoice]] =
    if (db.isEmpty) Task(Nil)
    else
      ConnectionPool
        .getCollectionNames(db)
        .map(_.toList.sorted.map(s => SelectChoice(s, Json.fromString(s))))
}
