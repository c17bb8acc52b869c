/*
 * Checks each ETL record against a JSON schema and provides the panel for editing the step's
 * schema URL. build decodes the step's Info and returns a flow. On each subscription, the flow
 * first loads the schema, from the repository for "repository:" URLs and otherwise by opening the
 * URL. It then validates every upstream record. Records with schema problems are passed on marked
 * invalid with their messages, not dropped.
 */
package ambience.etl.validation

import java.io.{ByteArrayInputStream, StringReader}
import java.net.URL

import ambience.api.Repository
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.etl.validation.ValidationCategory.invalid
import ambience.etl.{BsonFlow, BuildError, Builder, ETLRecord, ETLStep, ETLStepType, Helpers}
import ambience.module.UserDB.User
import ambience.panel.Panel
import cats.implicits._
import com.alvator.arch.LogMessage.ErrorEx
import com.alvator.arch.Path
import io.circe._
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.leadpony.justify.api._

object JsonSchemaValidation extends PanelBuilder {
  import Messages._
  import com.alvator.arch.Elixir.get

  final case class Info(schemaUrl: String = "")
  final case class Validation(service: JsonValidationService, schema: JsonSchema)

  val stepType: ETLStepType = ETLStepType("validation.JsonSchema")

  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // If the step JSON does not decode, an empty schema URL is used so the panel still opens.
    val info: Info = step.json.as[Info].toOption.getOrElse(Info())
    val fields = List(
      PanelItem.text("schemaUrl", "Schema URL", info.schemaUrl)
    )
    Task(Panel(fields))
  }

  override def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
  Task {
    results.as[Info].bimap(_.message, info => step.copy(json = info.asJson))
  }

  override def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    // A decode failure becomes a BuildError; otherwise the result is a function from the upstream
    // observable to the validated one.
    step.json.as[Info].bimap(err => error(step, err), info => from => run(cxt)(info)(from))

  def run
    (cxt: Builder.Context)
    (info: Info)
    (from: Observable[ETLRecord])
    : Observable[ETLRecord] =
    for {
      // The schema loads before any record is consumed, and a loading failure errors the whole
      // stream.
      v   <- Observable.fromTask(buildValidation(cxt, info.schemaUrl))
      doc <- from
      doc <- Observable(validate(v, doc))
    } yield doc

  def validate(v: Validation, doc: ETLRecord): ETLRecord = {
    val errors = new scala.collection.mutable.ListBuffer[String]

    val handler = v.service.createProblemPrinter(
      { s =>
        // drop the location prefix that precedes the message
        val idx = s.indexOf("]")
        // With no "]", indexOf gives -1 and substring(0) keeps the whole message.
        errors += schemaError(doc, s.substring(idx + 1))
      }
    )
    val in = new StringReader(doc.toJson)
    val reader = v.service.createReader(in, v.schema, handler)
    // Reading the value drives validation, so the handler fills errors before the check below.
    reader.readValue

    if (errors.isEmpty) doc else invalid(doc, errors.toSeq)
  }

    def buildValidation
      (cxt: Builder.Context, schemaUrl: String)
      : Task[Validation] =
      loadSchema(cxt, schemaUrl)
        .map { bytes =>
          val service = JsonValidationService.newInstance
          Validation(service, service.readSchema(new ByteArrayInputStream(bytes)))
      }.onErrorHandleWith { e =>
        // The failure is logged, then re-raised with the original error in its message.
        cxt.logT(ErrorEx("Json Schema loading error", e))
          .flatMap(_ => Task.raiseError(new RuntimeException(s"Json Schema loading error: $e")))
      }

  def loadSchema(cxt: Builder.Context, schemaUrl: String): Task[Array[Byte]] =
    if (schemaUrl.startsWith("repository:"))
      loadRepositorySchema(cxt, schemaUrl)
    else
      Task {
        val in = new URL(schemaUrl).openStream()
        // The stream is closed even if reading fails.
        try in.readAllBytes() finally in.close()
      }

  def loadRepositorySchema(cxt: Builder.Context, schemaUrl: String): Task[Array[Byte]] =
    getUser(cxt).flatMap { user =>
      val repository = get[Repository]
      // The text after "repository:" is read as a path, on behalf of the step's owner.
      repository.readFileT(user, Path(schemaUrl.stripPrefix("repository:")))
    }

  def getUser(cxt: Builder.Context): Task[User] =
    Helpers.user(cxt.credentials.owner)
      .map(_.getOrElse(throw new RuntimeException(s"User ${cxt.credentials.owner} not found")))
}
