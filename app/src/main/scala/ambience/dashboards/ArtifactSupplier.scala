/*
 * Turns each stored dashboard document that has a name field into an Artifact of type dashboard,
 * listing the datasets it connects to. artifacts opens the dashboards collection, streams the
 * matching documents and skips any whose _id or name is not a string. Connections come from the
 * datasetName of each page view and then from the dataset of each filter. register hands this
 * object to ArtifactExplorer.
 */
package ambience.dashboards

import ambience.api.Artifact.{ Connection, Id }
import ambience.api.{ Artifact, ArtifactExplorer }
import ambience.arch.Arch
import ambience.bson.BsonETL
import com.alvator.codex.CodexFilter.Exists
import monix.reactive.Observable
import org.bson.{ BsonArray, BsonDocument, BsonString, BsonValue }
import org.mongodb.scala.Document

import scala.jdk.CollectionConverters.{ CollectionHasAsScala, ListHasAsScala }

object ArtifactSupplier extends ArtifactExplorer.Supplier:
  val Dashboard: Artifact.Type = Artifact.Type("dashboard")
  val Dataset:   Artifact.Type = Artifact.Type("dataset")

  def register(): Unit =
    ArtifactExplorer.register(this)

  /**
   * getId and getName each yield zero or one element, so a document lacking a string _id or name
   * produces no artifact instead of failing. Each document's connections are collected into a list
   * before the artifact is built.
   */
  def artifacts: Observable[Artifact] =
    for
      cltn        <- Observable.fromTask(Collections.dashboardsT)
      doc         <- cltn.findO(Exists("name"))
      id          <- getId(doc)
      name        <- getName(doc)
      connections <- Observable.fromTask(getConnections(doc).toListL)
    yield buildArtifact(id, name, connections)

  def getId(doc: Document): Observable[Id] =
    Observable.fromIterable(doc.get[BsonString]("_id").map(bs => Id(bs.getValue)))

  def getName(doc: Document): Observable[Artifact.Name] =
    Observable.fromIterable(doc.get[BsonString]("name").map(bs => Artifact.Name(bs.getValue)))

  def getConnections(doc: Document): Observable[Connection] =
    // The values of the "pages" and "filters" sub-documents are read, not their keys ("filters" may
    // also be an array); a missing field counts as empty.
    val pages   = docs(doc.get[BsonDocument]("pages").map(bs => bs.values.asScala.toList).getOrElse(Nil))
    val filters = docs(
      doc.get[BsonDocument]("filters").map(bs => bs.values.asScala.toList)
        .orElse(doc.get[BsonArray]("filters").map(bs => bs.getValues.asScala.toList))
        .getOrElse(Nil)
    )

    // Page connections come before filter connections, and duplicates are kept: two views on one
    // dataset give two connections.
    Observable.fromIterable(pages).flatMap(buildPageDatasets) ++
      Observable.fromIterable(filters).flatMap(buildFilterDatasets)

  def buildPageDatasets(page: Document): Observable[Connection] =
    val views = docs(
      page.get[BsonArray]("views").map(bs => bs.getValues.asScala.toList).getOrElse(Nil)
    )
    Observable.fromIterable(views).flatMap(buildViewDatasets)

  def buildViewDatasets(view: Document): Observable[Connection] =
    // A view gives a connection only when view.datasetName is present and Arch.opts returns a
    // value for it.
    BsonETL.getString(view, "view.datasetName").flatMap(bs => Arch.opts(bs.getValue)) match
      case Some(ds) =>
        Observable.now(Connection(Dataset, Artifact.Name(ds)))
      case None =>
        Observable.empty

  def buildFilterDatasets(filter: Document): Observable[Connection] =
    filter.get[BsonString]("dataset").map(_.getValue) match
      case Some(ds) =>
        Observable.now(Connection(Dataset, Artifact.Name(ds)))
      case None =>
        Observable.empty

  /**
   * Entries that are not documents, such as strings in a views array, are dropped.
   */
  def docs(values: List[BsonValue]): List[Document] = values.collect { case bs: BsonDocument =>
    Document(bs)
  }

  def buildArtifact(id: Id, name: Artifact.Name, connections: List[Connection]): Artifact =
    Artifact(Dashboard, id, name, buildUrl(id), connections)

  /**
   * For an id of abc the URL is dashboard/abc/index.html, which is relative and has no leading
   * slash.
   */
  def buildUrl(id: Artifact.Id): Artifact.Url =
    Artifact.Url(s"dashboard/${id.value}/index.html")
