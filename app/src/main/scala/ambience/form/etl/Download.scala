/*
 * Builds an ETL step that, for each incoming record, emits one copy per matching document in the
 * Forms collection, with that document's JSON attached as UTF-8 bytes. A form matches when its
 * string name fully matches the configured regex. The panel methods show and save that regex.
 * build decodes the step's JSON into Info and hands it to run.
 */
package ambience.form.etl

import ambience.bson.BsonETL
import ambience.etl._
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.framework.DocumentManager2
import ambience.panel.Panel
import cats.implicits._
import com.alvator.arch.{Elixir, LogMessage, LoggingHelper2}
import com.alvator.mongodb.{FindOptions, MongoDB, RichMongoCollection}
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.bson.BsonString
import org.mongodb.scala.bson.BsonBinary
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.model.Sorts.ascending

import scala.util.matching.Regex

object Download extends PanelBuilder with LoggingHelper2 {
  val stepType = ETLStepType("form.Download")

  /**
   * The default ".*" matches every form name.
   */
  final case class Info(formRegex: String = ".*")

  lazy val mongoDB = Elixir.get[MongoDB]
  lazy val uniqueKey = "name"

  lazy val cltn = new RichMongoCollection(mongoDB.database.getCollection[Document]("Forms"))

  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // Step JSON that fails to decode falls back to the default Info rather than failing the panel.
    val info = step.json.as[Info].toOption.getOrElse(Info())
    val datasetName = PanelItem.text("formRegex", "Form Name", info.formRegex)
    Task(Panel(List(datasetName)))
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    // A decode failure becomes a Left holding its message; on success, the step's JSON is replaced
    // by the re-encoded Info.
    Task(results.as[Info].bimap(_.message, info => {
      val json = info.asJson
      step.copy(json = json)
    }))

  // Attaches the JSON of every matching form, as bytes, to each incoming record.
  def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] = {
    import DocumentManager2._

    // Without this privilege the result emits an error log entry and no records.
    if (cxt.user.privileges.contains("mod-form-edit")) {
      val regex = new Regex(info.formRegex)
      for {
        doc <- from
        // The collection is queried again for every incoming record, sorted by name. Two inputs
        // and three matching forms give six outputs.
        ds <- cltn.findO(exists(uniqueKey),FindOptions(sorts = Some(ascending(uniqueKey)))).filter(keepDoc(regex))
      } yield {
        val bytes = ds.toJson().getBytes("UTF-8")
        doc.updated("bytes" -> BsonBinary(bytes))
      }
    } else Observable.fromTask(cxt.logT(LogMessage.Error("User does not have mod-form-edit privileges"))).ignoreElements
  }

  def keepDoc(regex: Regex)(doc: ETLRecord): Boolean =
    BsonETL.get(doc, uniqueKey) match {
      // matches tests the whole name, so "a.*" keeps "abc" and "b" does not; a missing or
      // non-string name is dropped.
      case Some(v: BsonString) => regex.matches(v.getValue)
      case _ => false
    }

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    // A decode failure becomes a BuildError through error(step).
    step.json.as[Info].bimap(error(step), info => { from => {
      run(cxt)(info)(from)
    }})

}
