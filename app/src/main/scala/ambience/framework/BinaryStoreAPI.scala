/*
 * Builds the binary-store locations once, on first use of `all`: each key under LocationsKey is an
 * id whose settings name a class, which is loaded by reflection and built with a BSConfig. A
 * location that fails to build is logged and left out, so the rest still load. `locations` lists
 * the ids sorted by their text, and `location` looks one up.
 */
package ambience.framework

import ambience.api.BinaryStore
import ambience.api.BinaryStore.{Location, LocationId}
import com.alvator.arch.LoggingHelper2
import com.typesafe.config.Config
import monix.eval.Task
import monix.reactive.Observable

import scala.jdk.CollectionConverters._
import scala.util.{Failure, Success, Try}

/**
 * The BinaryStore of the configured locations: `ambience.binary-store.locations.<id>` names the
 * Location class (`class`, built with a BSConfig) and holds its settings.
 */
class BinaryStoreAPI(config: Config) extends BinaryStore with LoggingHelper2 {
  import BinaryStoreAPI._

  lazy val all: Map[LocationId, Location] =
    if (!config.hasPath(LocationsKey)) Map.empty
    else {
      val locations = config.getConfig(LocationsKey)
      locations.root.keySet.asScala.toList.flatMap { id =>
        build(BSConfig(LocationId(id), locations.getConfig(id))) match {
          case Success(location) => Some(location.id -> location)
          case Failure(ex) =>
            log.error(s"Can't build binary store location $id: $ex")
            None
        }
      }.toMap
    }

  def locations: Observable[LocationId] = Observable.fromIterable(all.keys.toList.sortBy(_.value))

  def location(id: LocationId): Task[Option[Location]] = Task(all.get(id))
}

object BinaryStoreAPI {
  val LocationsKey = "ambience.binary-store.locations"

  /** A location's id and its settings. */
  final case class BSConfig(id: LocationId, config: Config)

  def build(bsConfig: BSConfig): Try[Location] = Try {
    val cls = Class.forName(bsConfig.config.getString("class"))
    // The class needs a public constructor that takes just a BSConfig. A missing class, a missing
    // constructor or a class that is not a Location throws inside the Try and becomes a Failure.
    cls.getConstructor(classOf[BSConfig]).newInstance(bsConfig).asInstanceOf[Location]
  }
}
