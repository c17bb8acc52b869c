package ambience.datasets

import _root_.io.circe.parser.decode
import ambience.api.Datasets.Name
import ambience.datasets.Collections.datasets
import ambience.module.AmbienceDB.IsEnabled
import ambience.module.UserDB.User
import com.alvator.arch.LoggingHelper2
import com.alvator.coredata.Data._
import monix.eval.Task
import org.mongodb.scala.bson._
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.model.Filters

import scala.jdk.CollectionConverters._

object GetDatasets extends LoggingHelper2 {

  def apply(user: User): Task[Map[Name, Schema]] = {
    val filters = DatasetAccessFilter.getAccessFilter(user) ++
      List(Filters.exists("name"), IsEnabled)

    // toMap keeps the last document when several share a name; documents missing a name or schema
    // array are dropped silently.
    datasets.findO(Filters.and(filters: _*)).toListL.map(_.flatMap(buildDatasetDefinition).toMap)
  }

  def withLabels(user: User, labels: Set[String]): Task[Map[Name, Schema]] = {
    val filters = DatasetAccessFilter.getAccessFilter(user) ++
      List(Filters.exists("name"), IsEnabled, Filters.in("labels", labels.toList.map(BsonString(_)): _*))
    datasets.findO(Filters.and(filters: _*)).toListL.map(_.flatMap(buildDatasetDefinition).toMap)
  }

  def withWorkgroups(user: User, workgroupIds: Set[String]): Task[Map[Name, Schema]] = {
    val filters = DatasetAccessFilter.getAccessFilter(user) ++
      List(Filters.exists("name"), IsEnabled, Filters.in("workgroups", workgroupIds.toList.map(BsonString(_)): _*))
    datasets.findO(Filters.and(filters: _*)).toListL.map(_.flatMap(buildDatasetDefinition).toMap)
  }

  def buildDatasetDefinition(doc: Document): Option[(Name, Schema)] =
    for {
      name   <- doc.get[BsonString]("name").map(_.getValue)
      // Bad schema entries are dropped one by one; the dataset itself is kept.
      fields <- doc.get[BsonArray]("schema").map(_.getValues.asScala.flatMap(buildSchema))
    } yield Name(name) -> Schema(fields.toList)

  def buildSchema(obj: BsonValue): Option[Field] =
    obj match {
      case bdoc: BsonDocument =>
        val doc = Document(bdoc)
        val optF = for {
          name     <- doc.get[BsonString]("name").map(_.getValue)
          dataType <- doc.get[BsonString]("dataType").map(_.getValue)
          // Wrapped in Some so missing properties never drop the field.
          properties <- Some(doc.get[BsonDocument]("properties").map(buildProperties).getOrElse(FieldProperties(None)))
        } yield Field(name, fromId(dataType), properties)

        // hidden fields are left out of the schema
        optF.filterNot(isHidden)
      case _ => None
    }

  def buildProperties(obj: BsonDocument): FieldProperties =
    // On a decode failure the field is kept with default properties.
    decode[FieldProperties](obj.toJson()) match {
      case Right(props) => props
      case Left(err) =>
        log.info(obj.toJson())
        log.error("buildProperties failed: " + err)
        FieldProperties(None)
    }

  /**
   * Only an explicit true hides a field; absent counts as visible.
   */
  def isHidden(f: Field): Boolean = f.properties.hidden.contains(true)
}
