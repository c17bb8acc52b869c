/*
 * Wraps one Paho async MQTT client that keeps its in-flight state through MongoPersistence and
 * needs each message acknowledged by hand. The client is built and given the callback when the
 * object is constructed. connect then opens a non-clean session, waits for it to complete and
 * subscribes to the configured topic at the configured QoS. messageArrivedComplete acknowledges
 * each delivered message, and disconnect closes the client.
 */
package ambience.etl.mqtt.daemon

import ambience.etl.Builder.Context
import ambience.etl.mqtt.MongoPersistence
import ambience.etl.mqtt.daemon.DaemonMQTTReader.Info
import ambience.module.ProjectConfig
import com.alvator.arch.{Elixir, LogMessage, LoggingHelper2}
import com.alvator.mongodb.MongoDB
import org.eclipse.paho.client.mqttv3._

class MQTTClient(info: Info,
                 cxt: Context,
                 clientId: String,
                 callback: MqttCallback) extends LoggingHelper2 {
  val id = clientId
  val logger = new MQTTLogger(cxt)
  private val client = buildClient()
  client.setCallback(callback)
  /**
   * Logs the outcome of the asynchronous connect, including whether the broker resumed an earlier
   * session.
   */
  val connectionListener = new IMqttActionListener() {
    override def onSuccess(asyncActionToken: IMqttToken): Unit = {
      logger.log(LogMessage.Info("Connected" +
        s" id=${id} clientId=${clientId} QOS=${info.qos} hasSession=${asyncActionToken.getSessionPresent}"))
    }

    override def onFailure(asyncActionToken: IMqttToken, exception: Throwable): Unit = {
      logger.log(LogMessage.ErrorEx("Connection failure", exception))
    }
  }

  def connect(): Unit = {
    try {
      logger.log(LogMessage.Info(s"Connecting to ${info.broker}"))
      val connOpts = new MqttConnectOptions()
      // A persistent session lets the broker keep subscriptions and queued messages for this
      // client ID across reconnects.
      connOpts.setCleanSession(false)
      client.connect(connOpts, "context", connectionListener).waitForCompletion()
      client.subscribe(info.topic, info.qos)
      log.info("connected id:" + id)
    } catch {
      // Any connect or subscribe failure goes to the callback as a lost connection, so the owner
      // sees a stream error rather than an exception.
      case ex: Throwable => log.error(s"connected error id:${id} connected:${client.isConnected()}: " + ex)
        callback.connectionLost(ex)
    }
  }

  def disconnect(): Unit = {
    try {
      // When the client is not connected, nothing happens, not even close.
      if (client.isConnected) {
        client.disconnect().waitForCompletion()
        log.info("client disconnect id=" + id)
        client.close()
      }
    } catch {
      case ex: Throwable => log.error("disconnect error: " + ex)
        // Unlike connect, failures here are rethrown to the caller.
        throw new Exception("disconnect error:", ex)
    }
  }

  def messageArrivedComplete(messageId: Int, qos: Int): Unit = {
    client.messageArrivedComplete(messageId, qos)
  }

  private def buildClient(): MqttAsyncClient = {
    try {
      val projectConfig = Elixir.get[ProjectConfig]
      val mongoDB = Elixir.get[MongoDB]
      val persistence = new MongoPersistence(projectConfig, mongoDB)

      val client = new MqttAsyncClient(info.broker, clientId, persistence)
      // messages are acknowledged explicitly through messageArrivedComplete
      client.setManualAcks(true)
      client
    } catch {
      case ex: Throwable => log.error("buildClient error: " + ex)
        throw ex
    }
  }

}
