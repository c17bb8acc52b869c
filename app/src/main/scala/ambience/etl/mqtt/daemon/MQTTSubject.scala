/*
 * Turns MQTT deliveries into an observable stream of ETLRecords by acting as the client's
 * callback. Subscribing only stores the subscriber. connect then builds and connects the client
 * and attaches that subscriber to a replaying subject. Each message becomes a record holding its
 * payload, topic, QoS and ID. A lost connection fails the stream, and cancelling unsubscribes and
 * disconnects.
 */
package ambience.etl.mqtt.daemon

import java.util.UUID

import ambience.SystemScheduler.global
import ambience.etl.ETLRecord
import ambience.etl.Builder.Context
import ambience.etl.mqtt.daemon.DaemonMQTTReader.Info
import com.alvator.arch.{LogMessage, LoggingHelper2}
import monix.execution.Cancelable
import monix.reactive.OverflowStrategy.Unbounded
import monix.reactive.observers.Subscriber
import monix.reactive.subjects.ConcurrentSubject
import monix.reactive.Observable
import org.eclipse.paho.client.mqttv3.{IMqttDeliveryToken, MqttCallback, MqttMessage}
import org.mongodb.scala.bson._

final class MQTTSubject(cxt: Context, info: Info)
  extends Observable[ETLRecord] with MqttCallback with LoggingHelper2{
  self =>
  private implicit val scheduler: monix.execution.Scheduler = global
  /**
   * Without an elx-daemonId in the context, a fresh random ID is used, so that client cannot
   * resume an earlier broker session.
   */
  lazy val clientId = cxt.get("elx-daemonId").map(_.asString.getValue).getOrElse(UUID.randomUUID().toString)
  private val underlying = ConcurrentSubject.replay[ETLRecord](Nil, Unbounded)
  private var subscriber: Subscriber[ETLRecord] = null
  private var cancelable: Cancelable = null
  private var client: Option[MQTTClient] = None
  val logger = new MQTTLogger(cxt)

  def connect(): Unit = {
    client = Some(buildClient())
    log.info("Connecting to client id:" + client.map(_.id))
    client.foreach(_.connect())
    // unsafeSubscribeFn must run before connect, otherwise subscriber is still null here.
    cancelable = self.underlying.unsafeSubscribeFn(subscriber)
  }

  def disconnect(): Unit = {
      client.foreach(_.disconnect())
  }

  def messageArrivedComplete(messageId: Int, qos: Int): Unit ={
    client.foreach(_.messageArrivedComplete(messageId, qos))
  }

  def unsafeSubscribeFn(subscriber: Subscriber[ETLRecord]): Cancelable = {
    this.subscriber = subscriber
    Cancelable { () =>
      Option(cancelable).foreach(_.cancel())
      self.disconnect()
    }
  }

  /**
   * Synchronized so that concurrent deliveries push records into the subject one at a time.
   */
  def messageArrived(topic: String, message: MqttMessage): Unit =  self.synchronized{
    logger.log(LogMessage.Info(s"Message arrived ${message.getId}"))
    log.info("messageArrived: " + message.getId)
    self.underlying.onNext(buildDocument(topic, message))
  }

  def connectionLost(cause: Throwable): Unit = {
    logger.log(LogMessage.Info(s"connectionLost called ${cause}"))
    // Errors the subject, which ends the stream for the subscriber.
    self.underlying.onError(cause)
  }

  def deliveryComplete(token: IMqttDeliveryToken): Unit = {
    logger.log(LogMessage.Info(s"deliveryComplete id:${token.getMessageId}"))
  }

  def buildClient() = new MQTTClient(info, cxt, clientId, self)

  def buildDocument(topic: String, message: MqttMessage): ETLRecord = {
    ETLRecord(
      "bytes" -> BsonBinary(message.getPayload),
      "topic" -> BsonString(topic),
      "msgQos" -> BsonInt32(message.getQos),
      "msgId" -> BsonInt32(message.getId)
    )
  }

}
