/*
 * Defines what each map provider supplies (id, default settings, blank explorers, saving,
 * migration and upload checks), along with shared MongoDB, clock and scheduler handles. The
 * companion object looks up a provider by id, falling back to the leaflet provider.
 */
package ambience.gis.explorer.provider

import ambience.gis.Model.{ExplorerName, ProviderId}
import ambience.module.UserDB.User
import com.alvator.arch.Elixir
import io.circe.{Json, Decoder}
import com.alvator.mongodb.RichMongoCollection
import monix.eval.Task
import monix.execution.Scheduler.Implicits.global
import org.mongodb.scala.bson.collection.immutable.Document

trait MapProvider {
  def id: ProviderId
  def default: Json
  /**
   * Overlays json onto the defaults with circe deepMerge, where nested objects merge key by key
   * and json wins: default {a:1,b:{c:2}} with {b:{c:3}} gives {a:1,b:{c:3}}.
   */
  def resolveJson(json: Json): Json = default.deepMerge(json)
  implicit val scheduler: monix.execution.Scheduler = monix.execution.Scheduler.global
  val mongoDB = Elixir.get[com.alvator.mongodb.MongoDB]
  val clock = Elixir.get[com.alvator.arch.Clock]
  val version: String
  val EmptyArray = Json.fromValues(Nil)
  val EmptyObject = Json.obj()

  lazy val explorerCol: RichMongoCollection = new RichMongoCollection(mongoDB.database.getCollection[Document]("GISExplorer"))

  def blankExplorer(user: User, name: ExplorerName): Json
  def save(user: User, explorer: Json): Task[Either[String, Unit]]
  def migrate(json: Json): Either[String, MigrationResult]
  def testUploadStructure(json: Json): Decoder.Result[Json]
}

object MapProvider {
  val leaflet = new MPLeaflet
  private val providers = Map(leaflet.id -> leaflet)
  /**
   * Unknown ids never fail: they resolve to leaflet, the only registered provider.
   */
  def get(id: ProviderId): MapProvider = providers.get(id).getOrElse(leaflet)
}
