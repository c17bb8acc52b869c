/*
 * Publishes the bytes of each document in a stream to an MQTT topic and passes every document on
 * unchanged, and also maps the step's settings to and from an editable panel. build decodes Info
 * from the step JSON and hands it to run. run shares one connection task across the stream, closes
 * it when the stream ends and logs the message and byte counts on completion.
 */
package ambience
package etl
package mqtt

import cats.implicits._
import com.alvator.mongodb._
import io.circe.syntax._
import io.circe.generic.auto._
import io.circe._
import monix.execution._
import monix.eval._
import monix.reactive._
import org.bson._
import org.eclipse.paho.client.mqttv3._
import serverui._
import ambience.panel.Panel
import com.alvator.arch._

object MQTTWriter extends PanelBuilder with LoggingHelper2 {
  implicit val s: Scheduler = Scheduler.global

  final case class Info(broker: String = "", topic: String = "", qos: Int = 1, sessionId: String = "", bytesField: String = "bytes")

  val stepType = ETLStepType("mqtt.MQTTWriter")

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    // A decoding failure becomes a BuildError through error(step); on success run is partially
    // applied to the context.
    step.json.as[Info].bimap(error(step), run(cxt)_)

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    import PanelItem._
    import MQTTCategory._
    // Stored JSON that fails to decode shows the Info defaults in the panel.
    val info = step.json.as[Info].toOption.getOrElse(Info())
    val serverField   = text("broker", "Broker", info.broker)
    val topicField    = text("topic", "Topic", info.topic)
    val qosField      = select("qos", "QOS", Json.fromInt(info.qos), QOSChoices)
    val sessionField  = text("sessionId", "Session Id", info.sessionId)
    val bytesField    = text("bytesField", "Bytes Field", info.bytesField)
    Task {
      Panel(List(serverField, topicField, qosField, sessionField, bytesField))
    }
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] = Task {
    results.as[Info].bimap(_.message, info => step.copy(json = info.asJson))
  }

  def run(cxt: Builder.Context)(info: Info): BsonFlow = from => {
    // Memoized so the connect runs once and later documents and the close reuse that client; since
    // the close also uses it, a connection is opened even when nothing was published.
    val client = connect(cxt, info).memoize
    var count = 0
    var byteCount = 0L

    from.flatMap( doc => {
      // With no bytes field configured, the whole document is published
      (if (info.bytesField.isEmpty) Some(BsonUtils.toByteArray(doc)) else doc.get(info.bytesField) match {
        // Binary fields are sent raw; a string "hi" becomes 2 UTF-8 bytes; a missing field or
        // other type publishes nothing.
        case Some(v: BsonBinary) => Some(v.getData)
        case Some(v: BsonString) => Some(v.getValue.getBytes("UTF-8"))
        case _ => None
      }) match {
        case Some(bytes) =>
          // byteCount grows before the publish, while count grows only after it completes.
          byteCount += bytes.length
          Observable.fromTask(client.map { c =>
            val msg = new MqttMessage(bytes)
            msg.setQos(info.qos)
            // Waiting blocks until the broker acknowledges at the chosen QOS, so messages go out
            // one at a time.
            c.publish(info.topic, msg).waitForCompletion()
            count += 1
            doc
          })
        case _ =>
          Observable.now(doc)
      }
    }).guarantee(client.flatMap(c => close(cxt, c)))
      .doOnComplete(Task.defer(cxt.logT(LogMessage.Info(s"Published $count messages ($byteCount bytes) QOS=${info.qos}"))))
  }

  def connect(cxt: Builder.Context, info: Info): Task[MqttAsyncClient] = {
    // An empty sessionId gets a random UUID, so no session carries over between runs.
    val clientId = if (info.sessionId.isEmpty) java.util.UUID.randomUUID.toString else info.sessionId
    val projectConfig = Elixir.get[ambience.module.ProjectConfig]
    val mongoDB = Elixir.get[MongoDB]
    val persistence = new MongoPersistence(projectConfig, mongoDB)
    val client      = new MqttAsyncClient(info.broker, clientId, persistence)
    val connOpts    = new MqttConnectOptions()
    connOpts.setCleanSession(false)
    client.connect(connOpts).waitForCompletion()
    cxt.logT(LogMessage.Info("Connected")).as(client)
  }

  def close(cxt: Builder.Context, client: MqttAsyncClient): Task[Unit] =
    cxt.logT(LogMessage.Info("Closing Connection")).map { _ =>
      // Disconnect completes before close releases the client.
      client.disconnect().waitForCompletion()
      client.close()
    }
}
