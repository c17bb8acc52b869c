/*
 * Turns a Mongo document's "schema" array into a Schema. Each element that is a subdocument with
 * string "name" and "dataType" becomes a Field, and its optional "properties" subdocument is
 * decoded from JSON with circe. Other elements are dropped, as are fields flagged hidden.
 */
package ambience.recordeditor.editor

import scala.jdk.CollectionConverters._

import com.alvator.arch.LoggingHelper2
import com.alvator.coredata.Data
import com.alvator.coredata.Data.{Field, FieldProperties, Schema}
import io.circe.parser.decode
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.bson._

object SchemaHelper extends LoggingHelper2 {

  def buildSchema(doc : Document) : Option[Schema] =
    // A missing "schema" key gives None, but an array whose elements all fail still gives Some of
    // an empty Schema.
    doc.get[BsonArray]("schema").map(_.getValues.asScala.flatMap(buildField).toList).map { schema =>
      Schema(schema)
    }

  def buildField(obj : BsonValue) : Option[Field] =
    if(! obj.isDocument) None
    else {
      val doc = Document(obj.asDocument())
      val optF = for {
        name <- doc.get[BsonString]("name").map(_.getValue)
        dataType <- doc.get[BsonString]("dataType").map(_.getValue)
      } yield {
          Field(name, Data.fromId(dataType), doc.get[BsonDocument]("properties").map(buildProperties).getOrElse(FieldProperties(None)))
      }

      optF.filterNot(isHidden)
    }

  def buildProperties(obj: BsonDocument) : FieldProperties =
    decode[FieldProperties](obj.toJson) match {
      case Right(props) => props
      // On a decode failure the raw JSON is logged and FieldProperties(None) is used, so the field
      // is kept.
      case Left( err) =>
        log.info(obj.toJson())
        log.error(s"buildProperties failed: $err")
        FieldProperties(None)
    }

  def isHidden(f : Field) : Boolean =
    // "_id" is never hidden, even if its properties mark it hidden.
    if(f.name == "_id") false
    else f.properties.hidden.contains(true)
}
