/*
 * Turns an MQTT topic subscription into an Observable of ETL records. On subscribe, a Paho async
 * client with Mongo-backed persistence and manual acks connects and subscribes. Each arriving
 * message is copied into the template record with its payload bytes and topic and pushed
 * downstream. The broker is acknowledged only after downstream answers. The terminated flag,
 * shared by the callback and the returned Cancelable, stops forwarding and guards the disconnect
 * and close.
 */
package ambience.etl.mqtt

import java.util.UUID

import ambience.etl.Builder.Context
import ambience.etl.ETLRecord
import ambience.module.ProjectConfig
import com.alvator.arch.Elixir
import com.alvator.arch.LogMessage.{ErrorEx, Info}
import com.alvator.mongodb.MongoDB
import monix.execution.{Ack, Cancelable, Scheduler}
import monix.reactive.Observable
import monix.reactive.observers.Subscriber
import org.eclipse.paho.client.mqttv3.{IMqttActionListener, IMqttDeliveryToken, IMqttToken, MqttAsyncClient, MqttCallback, MqttConnectOptions, MqttMessage}
import org.mongodb.scala.bson.{BsonBinary, BsonString}

import scala.concurrent.Await
import scala.concurrent.duration.Duration

object MQTTReaderObservable {

  /**
   * One shared thread for all loggers; log effects are fired and forgotten there, so the caller
   * never waits on them.
   */
  private lazy val loggerIo = Scheduler.cached("MQTT-Logger", 1, 1)

  class Logger(cxt: Context) {
    lazy val io = loggerIo

    def log(msg: com.alvator.arch.LogMessage): Unit = cxt.logT(msg).runAsyncAndForget(io)
  }
  class Callback(
    cxt: Context,
    logger: Logger,
    info: MQTTReader.Info,
    client: MqttAsyncClient,
    doc: ETLRecord,
    subscriber: Subscriber[ETLRecord]
  ) {
    /**
     * Set on Ack.Stop or on cancel, and read by messageArrived, connectionLost and the Cancelable
     * to ignore late events.
     */
    var terminated = false

    val cb = new MqttCallback {

      // Paho still hands over messages it had queued while the disconnect runs; once terminated they
      // are left unacknowledged and not passed on.
      override def messageArrived(topic: String, message: MqttMessage): Unit = if (!terminated) { // TODO need to chain future
        logger.log(Info("Message arrived " + message.getId))

        // Blocking here passes messages downstream one at a time, so back-pressure reaches the
        // Paho callback thread.
        Await.result(
          subscriber.onNext(doc.updated("bytes" -> BsonBinary(message.getPayload), "topic" -> BsonString(topic))),
          Duration.Inf
        ) match {
          case Ack.Continue =>
            // Because manual acks are on, Paho finishes the QoS handshake for a message only when
            // this is called.
            client.messageArrivedComplete(message.getId, message.getQos)
          case Ack.Stop     =>
            client.messageArrivedComplete(message.getId, message.getQos)
            logger.log(Info("Downstream requested stop"))
            subscriber.onComplete()
            terminated = true
            // Paho forbids disconnecting from within messageArrived, so it is done on another thread.
            subscriber.scheduler.execute { () =>
              client.disconnect().waitForCompletion()
              client.close()
            }
          // Any other ack is unexpected.
          case x            => logger.log(Info("Unexpected message: " + x))
        }
      }

      // Ignored once terminated, so no error is signalled after completion or cancel.
      override def connectionLost(cause: Throwable): Unit =
        if (!terminated) {
          logger.log(ErrorEx("Connection lost", cause))
          subscriber.onError(cause)
        }

      override def deliveryComplete(token: IMqttDeliveryToken): Unit =
        () // TODO to confirm delivery we must complete some future
    }
  }

}

class MQTTReaderObservable(
  cxt: Context,
  info: MQTTReader.Info,
  doc: ETLRecord
) extends Observable[ETLRecord] {
  import MQTTReaderObservable._

  val logger = new Logger(cxt)

  /**
   * With an empty sessionId a random id is used, so no broker session can be resumed across runs;
   * a fixed id allows resuming because clean session is off.
   */
  val clientId = if (info.sessionId.isEmpty) UUID.randomUUID().toString else info.sessionId

  val connectionListener = new IMqttActionListener {

    override def onSuccess(asyncActionToken: IMqttToken): Unit =
      logger.log(
        Info(
          "Connected clientId=" + clientId + " QOS=" + info
            .qos + " hasSession=" + asyncActionToken.getSessionPresent
        )
      )

    override def onFailure(asyncActionToken: IMqttToken, exception: Throwable): Unit = {
      logger.log(ErrorEx("Connection failure", exception))
      // A failed subscribe ends the stream with an error.
      subscriber.onError(exception)
    }
  }

  /**
   * Set on each subscription, so the listener reports to the latest subscriber.
   */
  var subscriber: Subscriber[ETLRecord] = _

  override def unsafeSubscribeFn(subscriber: Subscriber[ETLRecord]): Cancelable = {

    this.subscriber = subscriber
    val projectConfig = Elixir.get[ProjectConfig]
    val mongoDB       = Elixir.get[MongoDB]

    // Paho keeps in-flight message state through this persistence.
    val persistence = new MongoPersistence(projectConfig, mongoDB)

    val client = new MqttAsyncClient(info.broker, clientId, persistence)

    // Leaves acknowledgement to messageArrivedComplete in the callback.
    client.setManualAcks(true)

    val connOpts = new MqttConnectOptions()
    connOpts.setCleanSession(false) // TODO read this from step input

    val cb = new Callback(cxt, logger, info, client, doc, subscriber)
    client.setCallback(cb.cb)

    logger.log(Info(s"Connecting to ${info.broker}"))
    // Blocks the subscribing thread until connected; a connect failure surfaces as an exception
    // from this call.
    client.connect(connOpts).waitForCompletion()

    // The subscribe result is logged; a failure here is passed to the subscriber.
    client.subscribe(info.topic, info.qos, "context", connectionListener)

    // Ack.Stop from downstream or cancelling closes the client.
    Cancelable { () =>
      // Skips the disconnect when Ack.Stop has already done it.
      if (!cb.terminated) {
        cb.terminated = true
        client.disconnect().waitForCompletion()
        client.close()
      }
    }

  }

}
