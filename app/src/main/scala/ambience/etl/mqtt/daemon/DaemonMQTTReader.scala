/*
 * Reads messages from an MQTT broker as an ETL flow step and offers a server UI panel for
 * configuring broker, topic, QoS and when messages are marked complete. The build step decodes the
 * step's JSON into Info and wraps the upstream flow so that each MQTT message is joined with the
 * latest upstream record. Each emitted record is then completed back to the subject, either on
 * emission or after downstream acknowledgement.
 */
package ambience.etl.mqtt.daemon

import ambience.etl.Builder.Context
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.etl.{BsonFlow, BuildError, Builder, ETLRecord, ETLStep, ETLStepType}
import ambience.etl.serverui.PanelBuilder.Context as PanelContext
import ambience.panel.Panel.SelectChoice
import ambience.panel.Panel
import cats.implicits.*
import com.alvator.arch.{LogMessage, LoggingHelper2}
import io.circe.Json
import io.circe.generic.auto.*
import io.circe.syntax.*
import monix.eval.Task
import monix.execution.Scheduler
import org.bson.BsonInt32

object DaemonMQTTReader extends PanelBuilder with LoggingHelper2:
  final case class Info(
      broker: String = "",
      topic: String = "",
      qos: Int = 1,
      cac: String = "immediate"
  )

  override val stepType: ETLStepType = ETLStepType("mqtt.DaemonMQTTReader")

  implicit val s: Scheduler = Scheduler.global

  override def build(cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] =
    // A decoding failure of the step's JSON becomes a BuildError through error(step); success
    // yields the flow from run.
    step.json.as[Info].bimap(error(step), run(cxt))

  def run(cxt: Context)(info: Info): BsonFlow =
    from =>
      val subject = new MQTTSubject(cxt, info)
      // The connection opens only when the upstream flow starts, and withLatestFrom drops MQTT
      // messages that arrive before upstream has emitted any record.
      val merged  = subject.withLatestFrom(from.doOnStart(_ => Task(subject.connect())))(_ ++ _)
      // "immediate" completes each message on arrival, otherwise after downstream acknowledgement
      if info.cac == "immediate" then merged.doOnNext(d => Task(messageArrived(subject, d)))
      else merged.doOnNextAck((d, _) => Task(messageArrived(subject, d)))

  def messageArrived(subject: MQTTSubject, doc: ETLRecord): Unit =
    // Completion happens only when the record carries both msgId and msgQos as Int32 fields;
    // otherwise nothing is sent back to the subject.
    for
      msgId  <- doc.get[BsonInt32]("msgId").map(_.getValue)
      msgQos <- doc.get[BsonInt32]("msgQos").map(_.getValue)
    yield
      subject.logger.log(LogMessage.Info(s"messageArrivedComplete id:$msgId"))
      subject.messageArrivedComplete(msgId, msgQos)

  val QOSChoices: List[SelectChoice] = List(
    SelectChoice("At Most Once", Json.fromInt(0)),
    SelectChoice("At Least Once", Json.fromInt(1)),
    SelectChoice("Exactly Once", Json.fromInt(2))
  )

  val MessageArrivedChoices: List[SelectChoice] = List(
    SelectChoice("On Arrival", Json.fromString("immediate")),
    SelectChoice("Chain End", Json.fromString("end"))
  )

  override def buildPanel(cxt: PanelContext, step: ETLStep): Task[Panel] =
    // Undecodable step JSON falls back to Info defaults: empty broker and topic, QoS 1, immediate
    // completion.
    val info = step.json.as[Info].toOption.getOrElse(Info())

    val serverField  = PanelItem.text("broker", "Broker", info.broker)
    val topicField   = PanelItem.text("topic", "Topic", info.topic)
    val qosField     = PanelItem.select("qos", "QOS", Json.fromInt(info.qos), QOSChoices)
    val msgConfField = PanelItem.select("cac", "Message Arrived Complete", Json.fromString(info.cac), MessageArrivedChoices)

    Task(Panel(List(serverField, topicField, qosField, msgConfField)))

  override def savePanel(cxt: PanelContext, step: ETLStep, results: Json): Task[Either[String, ETLStep]] = Task {
    // Decode errors keep only their message text; on success the step's JSON is replaced by the
    // re-encoded Info.
    results.as[Info].bimap(err => err.message, r => step.copy(json = r.asJson))
  }
