package ambience.etl.jms

import ambience.etl.Builder.Context
import ambience.etl.ETLRecord
import ambience.etl.jms.JMSCategory.Logger
import ambience.etl.jms.JMSTopicReader._
import com.alvator.arch.LogMessage.{Debug, Error, Info, Warn}
import javax.jms.{BytesMessage, Message, MessageConsumer, MessageListener, TextMessage, Topic, TopicConnection, TopicSession}
import monix.execution.Ack.{Continue, Stop}
import monix.execution.{Cancelable, Scheduler}
import monix.reactive.Observable
import monix.reactive.observers.Subscriber
import org.mongodb.scala.bson.{BsonBinary, BsonString}
import org.mongodb.scala.bson.collection.immutable.Document

import scala.concurrent.Await
import scala.concurrent.duration.Duration
import scala.util.Try

class JMSReaderObservable(cxt: Context, info: JMSTopicReader.Info, doc: Document) extends Observable[ETLRecord] {
  val logger: Logger = new Logger(cxt)
  var subscriber: Subscriber[ETLRecord] = _

  def unsafeSubscribeFn(subscriber: Subscriber[ETLRecord]): Cancelable = {
    this.subscriber = subscriber
    JMSCategory.getTopicConnection(info.server) match {
      case Some(connection) =>
        logger.log(Debug("Connection obtained"))
        // A failure after the connection is opened closes it before it is passed on.
        try {
          // Non-transacted CLIENT_ACKNOWLEDGE: a message counts as consumed only after an explicit
          // message.acknowledge(), which the Callback issues.
          val session = connection.createTopicSession(false, javax.jms.Session.CLIENT_ACKNOWLEDGE)
          logger.log(Debug("Session created"))
          val topic = session.createTopic(info.topic)
          logger.log(Debug(s"Topic created: ${info.topic}"))
          val consumer = session.createConsumer(topic)
          val conn = JMSReaderObservable.Connection(connection, session, topic, consumer)
          logger.log(Info(s"Connected to JMS server ${info.server}"))
          val callback = new JMSReaderObservable.Callback(cxt, logger, info, conn, doc, subscriber)
          consumer.setMessageListener(callback)
          // Delivery begins only at start(), so the listener is already set when the first message
          // arrives.
          connection.start()
          // Cancelling closes the connection, as Stop does.
          Cancelable(() => callback.stop())
        } catch { case e: Exception => Try(connection.close()); throw e }
      case None             =>
        logger.log(Error(s"No JMS server ${info.server} defined"))
        // With no server configured, the stream completes empty.
        subscriber.onComplete()
        Cancelable.empty
    }
  }
}

object JMSReaderObservable {

  /**
    * Simple class to hold a JMS connection and related objects.
    *
    * @param connection   a TopicConnection, required to create a session
    * @param session      a TopicSession, required to create the subscriber
    * @param topic        a topic
    * @param subscriber   a JMS subscriber
    */
  final case class Connection(
                         connection: TopicConnection,
                       session: TopicSession,
                       topic: Topic,
                       subscriber: MessageConsumer
                     ) {
    /**
     * Each close is wrapped in Try, so a failure still lets the later ones run; the consumer
     * closes first and the connection last.
     */
    def close(): Unit = {
      Try(subscriber.close())
      Try(session.close())
      Try(connection.close())
    }
  }

  /**
    * Callback for messages from the JMS server.
    *
    * @param cxt          the Context
    * @param logger       the logger
    * @param info         the Info for the JMSReader Builder
    * @param conn         the Connection to the JMS server
    * @param doc          the base Document for the ETLRecord
    * @param subscriber   the subscriber
    */
  class Callback(
                  cxt: Context, logger: Logger, info: JMSTopicReader.Info,
                  conn: Connection, doc: ETLRecord, subscriber: Subscriber[ETLRecord]
                ) extends MessageListener {
    /**
     * Runs the close on Stop or cancel: a listener may not close its own connection.
     */
    implicit val scheduler: Scheduler = Scheduler.global

    /**
     * Set when the connection is closed; a message the session still delivers after it is not
     * passed on.
     */
    @volatile var terminated = false

    /**
     * Closes the connection once, off the listener's thread.
     */
    def stop(): Unit = if (!terminated) {
      terminated = true
      scheduler.execute(() => conn.close())
    }

    /**
      * Callback from JMS server when a message is received.
      * Construct an ETLRecord and forward it if BytesMessage or TextMessage
      *
      * @param message the message from the JMS server
      */
    override def onMessage(message: Message): Unit = if (!terminated) {
      val forward: Option[ETLRecord] = message match {
        case msg: BytesMessage =>
          // getBodyLength is a Long; toInt assumes the body fits in an Int.
          val len    = msg.getBodyLength.toInt
          val buffer = new Array[Byte](len)
          msg.readBytes(buffer)
          logger.log(Debug(s"Received $len bytes"))
          // With any other mode the result is None, and the message is not acknowledged.
          if (BytesMode == info.mode) Some(doc.updated("bytes" -> BsonBinary(buffer)))
          else if (StringMode == info.mode) Some(doc.updated("string" -> BsonString(new String(buffer, "UTF-8"))))
          else if (JsonMode == info.mode) Some(doc ++ Document(new String(buffer, "UTF-8")))
          else None
        case msg: TextMessage  =>
          val txt = msg.getText
          logger.log(Debug(s"Received $txt"))
          if (BytesMode == info.mode) Some(doc.updated("bytes" -> BsonBinary(txt.getBytes("UTF-8"))))
          else if (StringMode == info.mode) Some(doc.updated("string" -> BsonString(txt)))
          else if (JsonMode == info.mode) Some(doc ++ Document(txt))
          else None
        case x                 =>
          logger.log(Warn(s"Unknown message type: $x"))
          // This message is never forwarded, so it is acknowledged here.
          message.acknowledge()
          None
      }

      forward.foreach { doc =>
        // The listener waits for downstream's ack, and the session delivers the next message only
        // after it returns, so onNext is never called again before the last record is accepted.
        Await.result(subscriber.onNext(doc), Duration.Inf) match {
          // The acknowledgement waits until downstream has accepted the record.
          case Continue =>
            logger.log(Debug("Ack.Continue received"))
            message.acknowledge()
          case Stop     =>
            logger.log(Debug("Ack.Stop received"))
            message.acknowledge()
            logger.log(Info(s"Closing connection to JMS server ${info.server}"))
            stop()
        }
      }
    }
  }
}
