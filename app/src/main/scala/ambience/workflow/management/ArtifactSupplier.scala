/*
 * Exposes every workflow document that has a name field as an ArtifactExplorer artifact of type
 * "workflow", once register adds this supplier. Each document's string _id and name are turned
 * into single-element or empty Observables. A document lacking either one therefore drops out of
 * the for-comprehension. An optional chainsetId becomes a link to a "chainset" artifact.
 */
package ambience
package workflow.management

import api.Artifact
import Artifact._
import api.ArtifactExplorer
import workflow.MongoHelper

import org.mongodb.scala.bson.BsonString
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.model.Filters.exists

import monix.reactive.Observable

object ArtifactSupplier extends ArtifactExplorer.Supplier {
  val Workflow: Type = Type("workflow")
  val ChainSet: Type = Type("chainset")

  def register(): Unit =
    ArtifactExplorer.register(this)

  def artifacts: Observable[Artifact] =
    for {
      cltn <- Observable.now(MongoHelper.workflowDB)
      doc <- cltn.findO(exists("name"))
      // An absent or non-string _id yields an empty stream, so the document is skipped.
      id <- getId(doc)
      name <- getName(doc)
      // Collects zero or one connection; a missing chainsetId gives an empty list and keeps the
      // artifact.
      connections <- Observable.fromTask(getConnections(doc).toListL)
    } yield buildArtifact(id, name, connections)

  def getId(doc: Document): Observable[Id] =
    Observable.fromIterable(doc.get[BsonString]("_id").map(bs => Id(bs.getValue)))

  def getName(doc: Document): Observable[Name] =
    Observable.fromIterable(doc.get[BsonString]("name").map(bs => Name(bs.getValue)))

  def getConnections(doc: Document): Observable[Connection] =
    Observable.fromIterable(
      doc.get[BsonString]("chainsetId").map(bs => Connection(ChainSet, Id(bs.getValue))))

  def buildArtifact(id: Id, name: Name, connections: List[Connection]): Artifact =
    Artifact(Workflow, id, name, buildUrl(id), connections)

  def buildUrl(id: Id): Url =
    // For example, id "w1" becomes "workflow/w1/index.html".
    Url(s"workflow/${id.value}/index.html")
}
