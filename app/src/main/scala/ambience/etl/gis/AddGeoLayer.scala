/*
 * An ETL step that writes each incoming GeoJSON record into the "GeoLayer" collection, tagged with
 * the configured category, and then emits one record with the insert count and the elapsed time.
 * build decodes Info from the step JSON and plugs run into the flow. For each record, insert reads
 * its top-level "name" and either deletes a matching layer first (overwrite) or fails the stream
 * if a match exists. delete and exists share the filter from buildFilters. buildPanel and
 * savePanel edit Info through a category text field and an overwrite checkbox.
 */
package ambience.etl.gis
import ambience.etl.{BsonFlow, BuildError, ETLException, ETLRecord, ETLStep, ETLStepType}
import ambience.etl.Builder.Context
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.panel.Panel
import cats.implicits._
import com.alvator.arch.{Clock, Elixir, LoggingHelper2}
import com.alvator.codex.{CodexCollection, CodexDB, CodexFilter => CF}
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.bson.BsonString
import org.mongodb.scala.bson.BsonInt64
import scala.concurrent.duration._

object AddGeoLayer extends PanelBuilder with LoggingHelper2 {
  lazy val clock: Clock       = Elixir.get[Clock]
  lazy val codexDB: CodexDB   = Elixir.get[CodexDB]
  lazy val cltnT: Task[CodexCollection] = codexDB.getCodexCollection("GeoLayer")

  val BufferWindow: FiniteDuration = FiniteDuration(15, SECONDS)

  val EmptyRecordList: List[ETLRecord] = Nil

  final case class Info(category: String = "", overwrite: Boolean = false)

  val stepType: ETLStepType = ETLStepType("gis.AddGeoLayer")

  override def build(cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] = {
    step.json.as[Info].bimap(
      err => error(step, err),
      info => upstream => run(cxt)(info)(upstream)
    )
  }

  def run(cxt: Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] = {
    runOne(cxt)(info, from)
  }

  // Emits a single summary record with the number of inserted layers and the elapsed time.
  def runOne(cxt: Context)(info: Info, from: Observable[ETLRecord]): Observable[ETLRecord] = {
    // Each generator emits exactly one element, so the result is one record, and endTime is read
    // only after every input record has been processed.
    for {
      startTime <- Observable(clock.now())
      count <- insertEveryOne(cxt, info, from)
      endTime <- Observable(clock.now())
    } yield {
      ETLRecord("count" -> BsonInt64(count), "elapsedTime" -> BsonInt64(endTime - startTime))
    }
  }

  def insertEveryOne(cxt: Context, info: Info, from: Observable[ETLRecord]): Observable[Long] = {
    val ret = for {
      doc <- from
      ok <- insert(cxt, info, doc)
    } yield ok

    // Each insert emits one element, so this counts the records processed. For example, 3 input
    // records give 3. Any raised error ends the stream before a count is emitted.
    ret.count
  }

  def insert(cxt: Context, info: Info, doc: ETLRecord): Observable[Long] = {
    def doInsert(doc: ETLRecord, info: Info): Observable[Long] = {
      val ret = for {
        // The category is trimmed before storing, matching the trim in buildFilters. For example,
        // " roads " is stored as "roads".
        ok <- Observable.fromTask(cltnT.flatMap(c => c.insertOneT(doc.updated("category", info.category.trim))))
      } yield ok

      ret.count
    }

    doc.get[BsonString]("name").map(_.getValue) match {
      case Some(name) =>
        val cat = info.category
        // With overwrite, the delete removes one matching layer through deleteOneT, and the insert
        // happens after it.
        if (info.overwrite) {
          for {
            _ <- delete(cat, name)
            ok <- doInsert(doc, info)
          } yield ok
        }
        else {
          exists(cat, name).flatMap(
            found => {
              // Raising here stops the whole stream, but layers already inserted for earlier
              // records stay in the collection.
              if (found) {
                val msg = s"""GeoLayer with name:$name, category:$cat already exists"""
                Observable.raiseError(ETLException(msg))
              }
              else
                doInsert(doc, info)
            }
          )
        }

      case None =>
        val msg = s"""required property "name" not found at top level in GeoJson"""
        Observable.raiseError(ETLException(msg))
    }
  }

  def delete(category: String, name: String): Observable[Unit] = {

    val filters = buildFilters(category, name)
    Observable.fromTask(cltnT.flatMap(_.deleteOneT(filters).map(_ => {})))
  }

  def buildFilters(category: String, name: String): CF = {
    val nameFilter = CF.Eq("name", BsonString(name))
    // With a blank category only the name is compared, so a layer of that name in any category
    // matches.
    if (category.trim.isEmpty)
      nameFilter
    else
      CF.And(nameFilter, CF.Eq("category", BsonString(category.trim)))
  }
  def exists(category: String, name: String): Observable[Boolean] = {
    val filters = buildFilters(category, name)
    Observable.fromTask(cltnT.flatMap(_.countDocumentsT(filters).map(_ > 0)))
  }

  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // If the JSON fails to decode, the panel falls back to the defaults: an empty category and an
    // unchecked overwrite.
    val info: Info = step.json.as[Info].toOption.getOrElse(Info())
    val category = PanelItem.text("category", "Category", info.category)
    val overwrite = PanelItem.checkbox("overwrite", "Overwrite", info.overwrite)
    Task {
      Panel { category :: overwrite :: Nil
      }
    }
  }

  override def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] = Task {
    results.as[Info].bimap(
      err => err.message,
      info => {
        // The step JSON is replaced by the encoded Info, so only category and overwrite are kept.
        val json = info.asJson
        step.copy(json = json)
      }
    )
  }
}
