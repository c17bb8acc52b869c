package ambience.etl.daemon

import ambience.etl.{BsonFlow, BuildError, Builder, ETLDaemonHelper, ETLStep, ETLStepType}
import ambience.etl.serverui.PanelBuilder
import ambience.panel.Panel
import io.circe.Json
import monix.eval.Task

/**
 * The first step of a daemon chain: the daemon's start record (its id and parameters), tick marker left out, is put
 * in the chain's context as the signature doc (`elx-daemon-signature-doc`) that ETLDaemonHelper.merge adds to each
 * record. The record passes on unchanged.
 */
object ETLDaemonSignature extends PanelBuilder {
  import ETLDaemonHelper._

  val stepType: ETLStepType = ETLStepType("daemon.ETLDaemonSignature")

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    Right(from => from.map { doc =>
      cxt.put(DOC_FIELD, Some((doc - TICK_FIELD).toBsonDocument))
      doc
    })

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = Task.now(Panel(Nil))

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task.now(Right(step))
}
