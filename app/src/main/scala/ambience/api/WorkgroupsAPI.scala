package ambience.api

import ambience.module.UserDB.User
import com.alvator.arch.{Elixir, LogMessage}
import com.alvator.json.JsonLens
import io.circe.{parser, Json}
import monix.eval.Task
import monix.reactive.Observable
import monocle.Optional
import org.mongodb.scala.bson.collection.immutable.Document

/**
 * The workgroups a user may see. Registered by the workgroups module; modules whose documents can
 * belong to workgroups add an `ArtifactSupplier` so a workgroup can be downloaded, uploaded and
 * removed with all its artifacts.
 */
trait WorkgroupsAPI {
  def all(user: User): Task[List[WorkgroupsAPI.IdName]]
}

object WorkgroupsAPI {
  final case class IdName(id: String, name: String)
  object IdName {
    implicit val encoder: io.circe.Encoder[IdName] = io.circe.generic.semiauto.deriveEncoder
  }

  /** Workgroup names by id. */
  final case class Info(workgroups: Map[String, String])

  trait ArtifactSupplier {
    def id: String
    def label: String
    def fileExtension: String

    def artifactsWithWorkgroup(user: User, workgroup: String): Observable[Json]
    def artifactCountWithWorkgroup(user: User, workgroup: String): Task[Int]
    def upload(user: User, json: Json, overwrite: Boolean): Task[LogMessage]
    def remove(workgroupId: String): Task[Unit]

    /** The file name of an artifact in a workgroup download. */
    def nameLens: Optional[Json, String] = JsonLens.root.name.string
  }

  /** A stored document as JSON (relaxed extended JSON); Null if it can't be read. */
  def bsonToJson(doc: Document): Json = parser.parse(doc.toJson()).getOrElse(Json.Null)

  @volatile private var suppliers: List[ArtifactSupplier] = Nil

  def addArtifactSupplier(supplier: ArtifactSupplier): Unit = synchronized {
    suppliers = suppliers.filterNot(_.id == supplier.id) :+ supplier
  }

  def artifactSuppliers: List[ArtifactSupplier] = suppliers

  def getArtifactSupplier(id: String): Option[ArtifactSupplier] = suppliers.find(_.id == id)

  /** The names of the workgroups the user sees; none while no workgroups service is registered. */
  def allInfo(user: User): Task[Info] =
    Task(Elixir.getOpt[WorkgroupsAPI]).flatMap {
      case Some(api) => api.all(user).map(list => Info(list.map(in => in.id -> in.name).toMap))
      case None      => Task.now(Info(Map.empty))
    }
}
