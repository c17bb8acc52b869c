// A stand-in for monix-kafka's KafkaConsumerObservable (see KafkaConsumerConfig.scala).
package monix.kafka

import java.time.Duration

import scala.jdk.CollectionConverters._

import monix.eval.Task
import monix.execution.{Ack, Cancelable, Scheduler}
import monix.reactive.Observable
import monix.reactive.observers.Subscriber
import org.apache.kafka.clients.consumer.{ConsumerRecord, KafkaConsumer}

/**
 * The records of a consumer, polled on a thread of its own (a KafkaConsumer is used by one thread at a time). The
 * offsets of each batch are committed once the subscriber has taken all of it; the consumer is closed when the
 * stream ends, fails or is cancelled.
 */
final class KafkaConsumerObservable[K, V, Out] private (
    consumer: Task[KafkaConsumer[K, V]],
    out: ConsumerRecord[K, V] => Out
) extends Observable[Out] {
  import KafkaConsumerObservable._

  def unsafeSubscribeFn(subscriber: Subscriber[Out]): Cancelable = {
    val io = Scheduler.singleThread("kafka-consumer", daemonic = true)

    def feed(records: List[ConsumerRecord[K, V]]): Task[Ack] = records match {
      case Nil => Task.now(Ack.Continue)
      case r :: rest =>
        Task.deferFuture(subscriber.onNext(out(r))).flatMap {
          case Ack.Continue => feed(rest)
          case Ack.Stop     => Task.now(Ack.Stop)
        }
    }

    def loop(c: KafkaConsumer[K, V]): Task[Unit] =
      Task(c.poll(PollTimeout).asScala.toList).executeOn(io).flatMap(feed).flatMap {
        case Ack.Continue => Task(c.commitSync()).executeOn(io) >> loop(c)
        case Ack.Stop     => Task.unit
      }

    consumer.executeOn(io)
      .bracket(loop)(c => Task(c.close()).executeOn(io).attempt.void)
      .guarantee(Task(io.shutdown()).executeOn(subscriber.scheduler))
      .runAsync {
        case Right(_) => subscriber.onComplete()
        case Left(ex) => subscriber.onError(ex)
      }(subscriber.scheduler)
  }
}

object KafkaConsumerObservable {
  val PollTimeout: Duration = Duration.ofMillis(200)

  def apply[K, V](cfg: KafkaConsumerConfig, consumer: Task[KafkaConsumer[K, V]]): KafkaConsumerObservable[K, V, ConsumerRecord[K, V]] =
    new KafkaConsumerObservable(consumer, identity)

  def apply[K, V](cfg: KafkaConsumerConfig, topics: List[String])(implicit
      K: Deserializer[K],
      V: Deserializer[V]
  ): KafkaConsumerObservable[K, V, ConsumerRecord[K, V]] =
    apply(cfg, Task {
      val c = new KafkaConsumer[K, V](cfg.toJavaMap, K.create, V.create)
      c.subscribe(topics.asJava)
      c
    })
}
