/*
 * Computes a per-group aggregate of one numeric field and attaches it to every input record. run
 * streams the records into a fresh temp collection, checking the field with the subclass's valid
 * as they go. It then runs a $group/$convert/$out pipeline into a second collection and joins that
 * back onto the originals with $lookup. The subclass supplies the accumulator and the target type
 * for the conversion. Both collections are dropped when the output stream ends.
 */
package ambience.etl.number

import java.util.UUID

import ambience.SystemScheduler
import ambience.bson.BsonETL
import ambience.etl.{BsonFlow, BuildError, Builder, ETLRecord, ETLStep, Util}
import ambience.etl.number.FieldValue.Number
import ambience.etl.serverui.PanelBuilder
import ambience.etl.serverui.PanelItem._
import ambience.panel.Panel
import cats.implicits._
import com.alvator.arch.{Elixir, LoggingHelper2}
import com.alvator.arch.LogMessage.ErrorEx
import com.alvator.mongodb.{MongoDB, RichMongoCollection, enrichCollection}
import com.mongodb.MongoException
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.execution.Scheduler
import monix.reactive.Observable
import org.bson.BsonDouble
import org.bson.conversions.Bson
import org.mongodb.scala.MongoDatabase
import org.mongodb.scala.bson.{BsonBoolean, BsonNumber}
import org.mongodb.scala.model.{Filters => F}

import scala.concurrent.duration._

object RetainOperation {

  lazy val tempDB: MongoDatabase = Elixir.get[MongoDB].temp

  /**
   * Together with maxRecords, this bounds each insert batch: a batch is flushed every 40 ms or at
   * 10000 records, whichever comes first.
   */
  val bufferTime: FiniteDuration = 40.millisecond

  val maxRecords: Int = 10000

  case class Info(field: String = "", group: String = "", output: String = "")

  val mongoDBOverflowIndicatorText = "241 (ConversionFailure)"

}

abstract class RetainOperation extends PanelBuilder with LoggingHelper2 {
  import RetainOperation._

  implicit val scheduler: Scheduler = SystemScheduler.global

  def valid(fieldValue: BsonNumber): Either[String, Unit]

  def convertValue(field: String, doc: ETLRecord, value: BsonNumber): ETLRecord

  def accumulator: String

  def convert: String

  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // If the stored JSON does not decode, the panel opens with empty fields instead of failing.
    val info = step.json.as[Info].toOption.getOrElse(Info())
    val field = text("field", "Field", info.field)
    val group = text("group", "Group", info.group)
    val output = text("output", "Output", info.output)
    Task(Panel(group :: field ::  output :: Nil))
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task(
      results.as[Info]
        .bimap(_.message, info => step.copy(json = info.asJson))
    )

  /**
   * Each run works in its own pair of temp collections with random UUID names, so concurrent runs
   * never share data; both are dropped once the output stream completes, fails or is cancelled.
   */
  def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] = {
    val colName = collectionName()
    val col: RichMongoCollection = tempDB.getCollection[ETLRecord](colName)
    val aggCollection = aggCollectionName(colName)

    val result = for {
      // insertToCol emits its single Unit only after every input batch has been written, so the
      // aggregation never sees a partial collection.
      _ <- insertToCol(col, from, info)
      r <- performAgg(col, info, aggCollection)
    } yield r

    // Mongo errors go through handleMongoDBException, so some of them surface as
    // ArithmeticException; every error is logged and then re-raised.
    val result2 = result.onErrorHandleWith {
      case me: MongoException =>
        val ex = handleMongoDBException(me)
        Observable.fromTask(cxt.logT(ErrorEx(s"$ex", ex))).flatMap(_ => Observable.raiseError(ex))
      case ex =>
        Observable.fromTask(cxt.logT(ErrorEx(s"$ex", ex))).flatMap(_ => Observable.raiseError(ex))
    }

    result2.guarantee(
      for {
        _ <- col.dropT()
        _ <- tempDB.getCollection[ETLRecord](aggCollection).dropT()
      } yield ()
    )
  }

  def insertToCol(col: RichMongoCollection, from: Observable[ETLRecord], info: Info): Observable[Unit] = {
    for {
      _ <- Observable.fromTask(
        from.bufferTimedAndCounted(bufferTime, maxRecords)
          .filter(_.nonEmpty)
          .mapEval { (docs: Seq[ETLRecord]) =>
            // Validation happens here, before the insert, so a non-numeric or invalid field aborts
            // the stream before anything reaches the aggregation.
            val recs = convert(docs, info)
            col.insertManyT(recs).map(_ => ())
          }
          .toListL
      )
    } yield ()
  }

  def performAgg(col: RichMongoCollection, info: Info, aggCollection: String): Observable[ETLRecord] = {
    for {
      // The pipeline ends in $out and yields no documents, but it still has to be drained with
      // toListL to run.
      _ <- Observable.fromTask(col.aggregateO(buildGroupStep(info, aggCollection)*).toListL)
      r <- doAfterAggregation(info, col, aggCollection)
    } yield r
  }

  def buildGroupStep(info: Info, aggCollectionName: String): Seq[ETLRecord] =
    buildGroup(info.group, info.field) :: convertResult() :: buildOut(aggCollectionName) :: Nil

  def convertResult(): ETLRecord = {
    // Casts each group's accumulated value to the subclass's convert type before it is written to
    // the result collection.
    val c = ETLRecord("$convert" -> ETLRecord("input" -> "$result", "to" -> convert))
    ETLRecord("$addFields" -> ETLRecord("result" -> c))
  }

  def buildJoinStep(info: Info, aggCollectionName: String): Seq[ETLRecord] = {
    // When safeFieldName yields None, the aggregate overwrites the aggregated field itself.
    val outField = Util.safeFieldName(info.output).getOrElse(info.field)
    // Each group's _id is unique, so $lookup returns a one-element array; $unwind turns it into an
    // embedded document, and addFields replaces that document with its result value.
    buildLookup(aggCollectionName, info.group, "_id", outField) ::
      unwind(outField) ::
      addFields(outField) :: Nil
  }

  def convert(recs: Seq[ETLRecord], info: Info): Seq[ETLRecord] = recs.map(r => appendHasId(convert(r, info)))

  def convert(doc: ETLRecord, info: Info): ETLRecord = FieldValue.getBsonFieldValue(doc, info.field) match {
    case FieldValue.Illegal => throw new RuntimeException(s"Field:${info.field} is not numerical")
    // Records whose field is null pass through unchecked.
    case FieldValue.Null => doc
    case Number(value) => valid(value) match {
      case Left(msg) => throw new RuntimeException(msg)
      case Right(_) => doc
    }
  }

  def appendHasId(rec: ETLRecord): ETLRecord = {
    // Records whether the record carried its own _id before insert, because the insert gives an
    // _id to records that lack one.
    BsonETL.put(rec, "_hasId", BsonBoolean(rec.keys.exists(k => k == "_id")))
  }

  def fixId(rec: ETLRecord): ETLRecord = {
    val r = rec.get[BsonBoolean]("_hasId") match {
      // Removes the _id that was generated on insert, so output records match their input; the
      // _hasId marker is stripped in every case.
      case Some(bs) if !bs.getValue => rec.filterKeys(k => k != "_id")
      case _ => rec
    }
    r.filterKeys(k => k != "_hasId")
  }

  //aggField is the field to be aggregated, such as volume
  def buildGroup(group: String, aggField: String): ETLRecord = ETLRecord(
    "$group" -> ETLRecord(
      "_id" -> s"$$$group",
      "result" -> ETLRecord(accumulator ->s"$$$aggField")
    )
  )

  def buildOut(colName: String): ETLRecord =
    ETLRecord("$out" -> colName)

  def buildLookup(from: String, localField: String, foreignField: String, as: String): ETLRecord = {
    val lu = ETLRecord(
      "from" -> from,
      "localField" -> localField,
      "foreignField" -> foreignField,
      "as" -> as
    )
    ETLRecord("$lookup" -> lu)
  }

  def unwind(field: String): ETLRecord = ETLRecord("$unwind" -> s"$$$field")

  def addFields(field: String): ETLRecord =
    // After the unwind, field holds the joined group document, so this keeps only its result
    // value.
    ETLRecord("$addFields" -> ETLRecord(field -> s"$$$field.result"))

  def excludeId(): ETLRecord = ETLRecord("$project" -> ETLRecord(
    "_id" -> 0
  ))

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    step.json.as[Info]
      .bimap(err => error(step, err), info => run(cxt)(info))

  def collectionName(): String = {
    s"Retain-${UUID.randomUUID().toString}"
  }

  /**
   * Example: "Retain-<uuid>" becomes "Retain-<uuid>-AggResult".
   */
  def aggCollectionName(colName: String): String = s"$colName-AggResult"

  def handleMongoDBException(me: MongoException): Exception = {
    // Only the message text is matched; a matching Mongo error is replaced by
    // ArithmeticException("overflow"), and any other is returned as is.
    if(me.getMessage.contains(mongoDBOverflowIndicatorText)) {
      new ArithmeticException("overflow")
    } else
      me
  }

  def doAfterAggregation(info: Info, col: RichMongoCollection, aggCollection: String) = {
    col.aggregateO(buildJoinStep(info, aggCollection)*).map(rec => fixId(rec))
  }

  def countInfinityFilter(): Bson = {
    val posInfinity = F.eq("result", new BsonDouble(Double.PositiveInfinity))
    val negInfinity = F.eq("result", new BsonDouble(Double.NegativeInfinity))
    // Matches group results equal to positive or negative infinity.
    F.or(posInfinity, negInfinity)
  }

  /**
   * Emits true when at least one document in the named temp collection has an infinite result.
   */
  def infinityCheck(col: String): Observable[Boolean] =
    Observable.fromTask(
      tempDB.getCollection[ETLRecord](col)
        .countDocumentsT(countInfinityFilter())
        .map(_ > 0)
    )
}
