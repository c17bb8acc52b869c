/*
 * Turns each named workgroup document into one workgroup Artifact for ArtifactExplorer, which
 * register hands this object to. The artifact's connections come from the four dependent
 * collections in All: each named record that lists the workgroup's string _id in its workgroups
 * field becomes one connection.
 */
package ambience
package workgroups
import api._, Artifact._

import com.alvator.codex.CodexFilter
import monix.reactive.Observable
import org.bson.{ BsonObjectId, BsonValue }
import org.mongodb.scala.bson.BsonString
import org.mongodb.scala.bson.collection.immutable.Document

object ArtifactSupplier extends ArtifactExplorer.Supplier {

  final case class Dependent(at: Type, cltnName: String)

  val ChainSet = Dependent(Type("chainset"), "ChainSets")
  val Dashboard = Dependent(Type("dashboard"), "Dashboards")
  val Dataset = Dependent(Type("dataset"), "Datasets")
  val Workflow = Dependent(Type("workflow"), "Workflows")

  val All = List(ChainSet, Dashboard, Dataset, Workflow)

  val WorkgroupAT = Type("workgroup")

  val NoUrl = Url("")

  def register(): Unit = ArtifactExplorer.register(this)

  def artifacts: Observable[Artifact] = 
    for {
      cltn ← Observable.fromTask(Collections.workgroups)
      doc ← cltn.findO(CodexFilter.Exists("name"))
      // A document without a string _id or name yields no element here, so it is skipped and
      // produces no artifact.
      id ← getId(doc)
      name ← getName(doc)
      // All connections are gathered into one list first, so each workgroup is emitted once with
      // its full connection list.
      connections ← Observable.fromTask(getConnections(doc).toListL)
    } yield buildArtifact(id, name, connections)

  def getId(doc: Document): Observable[Id] =
    Observable.fromIterable(
      doc.get[BsonString]("_id") map (bs => Id(bs.getValue))
    )

  def getName(doc: Document): Observable[Name] =
    Observable.fromIterable(
      doc.get[BsonString]("name") map (bs => Name(bs.getValue))
    )

  // Named records in each dependent collection that list this workgroup
  def getConnections(doc: Document): Observable[Connection] =
    for {
      // Only a string _id is matched; any other id type yields no connections.
      uuid ← Observable.fromIterable(doc.get[BsonString]("_id") map (_.getValue))
      dep ← Observable.fromIterable(All)
      cltn ← Observable.fromTask(Collections.codexDB.getCodexCollection(dep.cltnName))
      rec ← cltn.findO(
        CodexFilter.And(CodexFilter.Exists("name"), CodexFilter.Eq("workgroups", BsonString(uuid)))
      )
      id ← Observable.fromIterable(getConnectionId(rec))
    } yield Connection(dep.at, id)

  /**
   * Dependent ids may be strings or ObjectIds (rendered as hex); any other or missing _id drops
   * the record.
   */
  def getConnectionId(rec: Document): Option[Id] = rec.get("_id") match {
    case Some(bs: BsonString) => Some(Id(bs.getValue))
    case Some(bs: BsonObjectId) => Some(Id(bs.getValue.toHexString))
    case _ => None
  }

  def buildArtifact(id: Id, name: Name, connections: List[Connection]): Artifact =
    Artifact(WorkgroupAT, id, name, NoUrl, connections)
}
