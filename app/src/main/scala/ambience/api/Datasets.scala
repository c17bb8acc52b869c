/*
 * Declares the service through which modules reach datasets. It finds the datasets a user may see,
 * by type, module, label or workgroup, and gives their schemas. It also builds records or
 * aggregates from a dataset, using parameter values passed in by name. Dataset names are wrapped
 * in Name, and Implicits lets circe read and write them as plain strings.
 */
package ambience.api

import ambience.module.UserDB.User
import com.alvator.coredata.Data.Schema
import io.circe.{Decoder, Encoder, Json, KeyDecoder, KeyEncoder}
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.collection.immutable.Document

/** The datasets a user may use, their schemas and their records. Registered by the datasets module. */
trait Datasets {
  import Datasets._

  def getLabels(): Task[Set[String]]

  def getDatasets(user: User): Task[List[Name]]
  def getDatasets(user: User, dsType: Type): Task[List[Name]]
  def getDatasetsForModule(user: User, module: String): Task[List[Name]]
  def getDatasetsWithLabels(user: User, labels: Set[String]): Task[List[Name]]
  def getDatasetsWithWorkgroups(user: User, workgroupIds: Set[String]): Task[List[Name]]
  def getDatasetsWithType(user: User): Task[List[NameAndType]]
  def getDatasetInfo(user: User): Task[List[Name]]

  /**
   * These mirror the listing methods above, but key each dataset's schema by its Name.
   */
  def getDatasetsWithSchema(user: User): Task[Map[Name, Schema]]
  def getDatasetsAndSchemasForModule(user: User, module: String): Task[Map[Name, Schema]]
  def getDatasetsWithLabelsAndSchemas(user: User, labels: Set[String]): Task[Map[Name, Schema]]
  def getDatasetsWithWorkgroupsAndSchemas(user: User, workgroupIds: Set[String]): Task[Map[Name, Schema]]
  def getSchema(user: User, datasetName: Name): Task[Schema]

  /**
   * Records are returned lazily as BSON documents, with parameter values taken from params.
   */
  def buildRecords(user: User, datasetName: Name, params: Parameters): Observable[Document]
  def buildAggregate(user: User, datasetName: Name, params: Parameters, steps: List[Json]): Observable[Document]
  def bumpETag(user: User, datasetName: Name): Task[String]

  def inferSchema(user: User, datasetName: Name): Task[Schema]
}

object Datasets {
  final case class Name(value: String)

  /** A dataset type: "MongoDB", "ETL", "Cached". */
  final case class Type(value: String)

  final case class NameAndType(name: Name, dsType: Type)

  /** The values of the dataset's parameters, by name. */
  final case class Parameters(json: Json)

  object Implicits {
    /**
     * A Name is encoded as its bare string, for example Name("sales") becomes "sales", and any
     * JSON string decodes back into a Name.
     */
    implicit val encodeName: Encoder[Name]       = Encoder.encodeString.contramap(_.value)
    implicit val decodeName: Decoder[Name]       = Decoder.decodeString.map(Name(_))
    /**
     * With these key codecs, a Map[Name, Schema] is encoded as a JSON object keyed by the dataset
     * names, and such an object decodes back into the Map.
     */
    implicit val keyEncodeName: KeyEncoder[Name] = KeyEncoder.encodeKeyString.contramap(_.value)
    implicit val keyDecodeName: KeyDecoder[Name] = KeyDecoder.decodeKeyString.map(Name(_))
  }
}
