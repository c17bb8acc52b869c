package ambience.etl

import java.util.concurrent.ConcurrentHashMap

import scala.concurrent.duration._

import ambience.api.BinaryStore
import ambience.api.BinaryStore.{Content, ContentId, Location, LocationId}
import ambience.api.ChainRunner
import ambience.api.ChainRunner.{ChainStep, ChainStepType}
import ambience.framework.BinaryStoreAPI
import ambience.framework.BinaryStoreAPI.BSConfig
import com.alvator.arch.Elixir
import com.typesafe.config.Config
import io.circe.Json
import monix.eval.Task
import monix.execution.Scheduler.Implicits.global
import monix.reactive.Observable
import org.mongodb.scala.bson.collection.immutable.Document

import EtlTestSupport._

/** Chains of the input/output steps run by the program's ChainRunner, with settings given before the program starts. */
object IOTestSupport {

  /** Sets the settings (as -D options, read when the program loads its configuration), then starts the program. */
  def start(settings: Map[String, String]): Unit = {
    settings.foreach { case (k, v) => System.setProperty(k, v) }
    ready
  }

  def run(steps: (String, Json)*)(input: Document*): List[Document] =
    Elixir.get[ChainRunner].runChain(user, steps.map(_._1).mkString(","),
      steps.toList.map { case (t, j) => ChainStep(ChainStepType(t), j) }, Observable.fromIterable(input))
      .toListL.runSyncUnsafe(60.seconds)

  def obj(fields: (String, Json)*): Json = Json.obj(fields*)
  def str(s: String): Json = Json.fromString(s)

  /** The program's BinaryStore over the configured locations, where the start registered none. */
  def registerBinaryStore(): Unit =
    if (Elixir.getOpt[BinaryStore].isEmpty) Elixir.registerInstance[BinaryStore](new BinaryStoreAPI(Elixir.get[Config]))
}

/** A binary store location of the tests, held in memory (`ambience.binary-store.locations.<id>.class`). */
class MemoryLocation(bsConfig: BSConfig) extends Location {
  private val contents = new ConcurrentHashMap[String, Content]()
  def id: LocationId = bsConfig.id
  def description: String = "in memory"
  def maxSize: Long = 1L << 20
  def add(content: Content): Task[ContentId] = Task {
    val id = java.util.UUID.randomUUID.toString
    contents.put(id, content)
    ContentId(id)
  }
  def get(id: ContentId): Task[Option[Content]] = Task(Option(contents.get(id.value)))
  def getMetadata(id: ContentId): Task[Option[Json]] = get(id).map(_.map(_.metadata))
  def remove(id: ContentId): Task[Unit] = Task(contents.remove(id.value)).void
  def all: Observable[ContentId] = Observable.fromIterable(contents.keySet.toArray(Array.empty[String]).toList.map(ContentId(_)))
}
