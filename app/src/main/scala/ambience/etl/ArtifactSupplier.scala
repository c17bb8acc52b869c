/*
 * Publishes stored chain sets as artifacts to the artifact explorer once register is called. Each
 * document in the chainsets collection that has a name field becomes an artifact. The artifact
 * carries the document's string _id and name, a link into the ETL designer, and connections to the
 * chain sets named in its imports.
 */
package ambience
package etl

import scala.collection.compat._
import scala.jdk.CollectionConverters._

import api.Artifact.Type
import api.{Artifact, ArtifactExplorer => AE}
import com.alvator.codex.CodexFilter
import monix.reactive.Observable
import org.bson.{BsonArray, BsonString}
import org.mongodb.scala.bson.collection.immutable.Document

object ArtifactSupplier extends AE.Supplier {

  def register(): Unit = AE.register(this)

  def artifacts: Observable[Artifact] = Observable fromTask ETLCollections.chainsetsCltnT flatMap { cltn =>
    for {
      doc         <- cltn findO CodexFilter.Exists("name")
      // getId and getName yield nothing when the field is absent, which drops that document. The
      // connections are then gathered into one list per document.
      id          <- getId(doc)
      name        <- getName(doc)
      connections <- Observable fromTask (getConnections(doc).toListL)
    } yield buildArtifact(id, name, connections)
  }

  def getId(doc: Document): Observable[Artifact.Id] =
    Observable.fromIterable(doc.get[BsonString]("_id") map (bs => Artifact.Id(bs.getValue)))

  def getName(doc: Document): Observable[Artifact.Name] =
    Observable.fromIterable(doc.get[BsonString]("name") map (bs => Artifact.Name(bs.getValue)))

  def getConnections(doc: Document): Observable[Artifact.Connection] =
    Observable fromIterable (for {
      bas <- doc.get[BsonArray]("imports").toList
      ba  <- bas.getValues.asScala
      // Non-string entries in imports are skipped, and a missing imports field gives an empty
      // list.
      if ba.isInstanceOf[BsonString]
    } yield Artifact.Connection(
      targetType = ChainSet,
      target = Artifact.Name(ba.asInstanceOf[BsonString].getValue)))

  def buildArtifact(id: Artifact.Id, name: Artifact.Name, connections: List[Artifact.Connection]): Artifact =
    Artifact(artifactType = ChainSet, id = id, name = name, url = buildUrl(id), connections = connections)

  /**
   * Builds a relative path, so id abc gives etl-designer/abc/index.html.
   */
  def buildUrl(id: Artifact.Id): Artifact.Url =
    Artifact.Url("etl-designer/" + id.value + "/index.html")

  val ChainSet = Type("chainset")
}
