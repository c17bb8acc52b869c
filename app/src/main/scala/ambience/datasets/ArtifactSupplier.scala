/*
 * Publishes dataset documents to ArtifactExplorer as artifacts once register is called. artifacts
 * reads the datasets collection and turns each document into one Dataset artifact with a URL and
 * its connections.
 */
package ambience
package datasets

import ambience.api._
import ambience.datasets.Collections._
import monix.reactive.Observable
import org.bson.{BsonObjectId, BsonString}
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.model.Filters._

object ArtifactSupplier extends ArtifactExplorer.Supplier {

  val Dataset = Artifact.Type("dataset")
  val ChainSet = Artifact.Type("chainset")

  def register(): Unit = ArtifactExplorer.register(this)

  def artifacts: Observable[Artifact] =
    for {
      cltn <- Observable.now(datasets)
      doc <- cltn.findO(exists("name"))
      // getId and getName emit nothing when the field is missing or has another BSON type. The
      // for-comprehension then drops that document instead of failing.
      id <- getId(doc)
      name <- getName(doc)
      connections <- Observable.fromTask(getConnections(doc).toListL)
    } yield buildArtifact(id, name, connections)

  def getId(doc: Document): Observable[Artifact.Id] =
    Observable.fromIterable(
      doc.get[BsonObjectId]("_id").map(bs => Artifact.Id(bs.getValue.toHexString))
    )

  def getName(doc: Document): Observable[Artifact.Name] =
    Observable.fromIterable(
      doc.get[BsonString]("name").map(bs => Artifact.Name(bs.getValue))
    )

  def getConnections(doc: Document): Observable[Artifact.Connection] =
    // Only ETL datasets have connections. They get one connection to the chainset named by the
    // document's chainset string, or none if that field is absent.
    doc.get[BsonString]("datasetType").map(_.getValue) match {
      case Some("ETL") => getETLConnections(doc)
      case _ => Observable.empty
    }

  def getETLConnections(doc: Document): Observable[Artifact.Connection] =
    Observable.fromIterable(
      doc.get[BsonString]("chainset").map(bs => Artifact.Connection(ChainSet, Artifact.Name(bs.getValue)))
    )

  def buildArtifact(id: Artifact.Id, name: Artifact.Name, connections: List[Artifact.Connection]): Artifact =
    Artifact(Dataset, id, name, buildUrl(id), connections)

  /**
   * For example, id value abc gives dataset/abc/index.html.
   */
  def buildUrl(id: Artifact.Id): Artifact.Url = Artifact.Url(s"dataset/${id.value}/index.html")
}
