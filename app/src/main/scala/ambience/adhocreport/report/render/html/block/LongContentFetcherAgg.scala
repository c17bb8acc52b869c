/*
 * For each distinct group and field named in a report request, builds a MongoDB aggregation
 * pipeline that returns up to five distinct values of that field, longest text first, along with
 * the field's schema data type. Each pipeline drops empty values, projects the field as text,
 * groups by value with its code-point length, sorts by length descending, limits to five and keeps
 * only the value.
 */
package ambience.adhocreport.report.render.html.block

import ambience.adhocreport.Model.{FieldName, ReportRequest}
import ambience.adhocreport.report.render.html.ReportBuilder.LongTextAgg
import com.alvator.coredata.Data
import com.alvator.coredata.Data.Schema
import org.bson.conversions.Bson
import org.mongodb.scala.bson._
import org.mongodb.scala.model.Aggregates._

object LongContentFetcherAgg {
  final case class Field(fieldName: FieldName, dataTypeOpt: Option[Data.Type]) {
    def name: String = fieldName.value
  }

  def buildAggTableProperties(
      request: ReportRequest,
      schema: Schema
  ): List[LongTextAgg] = {
    // Groups come before fields, with duplicate names removed.
    val relatedFields = getRelatedFields(request, schema)
    relatedFields.map { field =>
      val agg: List[Bson] = List(
        buildFilter(field),
        buildInitProj(field),
        buildGroup(field),
        sort(BsonDocument("length" -> BsonInt32(-1))),
        limit(5),
        project(BsonDocument("_id" -> BsonInt32(1)))
      )
      // A field absent from the schema falls back to the unknown type.
      val dataType = field.dataTypeOpt.getOrElse(Data.Unknown)
      LongTextAgg(field.fieldName, agg, dataType)
    }
  }

  def buildFilter(field: Field): BsonDocument = {
    // Excluding null also drops documents where the field is missing, so only real values reach
    // grouping.
    val nin = BsonDocument($$("nin") -> BsonArray.fromIterable(List(BsonMaxKey(), BsonMinKey(), BsonNull())))
    `match`(BsonDocument(field.name -> nin)).toBsonDocument
  }

  def buildInitProj(field: Field): Bson = {
    val fieldNameBson = BsonString($$(field.name))
    val emptyStrBson = BsonString("")
    // String fields are measured in place; other types keep their raw value for grouping plus a
    // string copy under name + "Str" for measuring.
    field.dataTypeOpt match {
      case Some(Data.StringType) =>
        project(BsonDocument(
          field.name -> BsonDocument($$("ifNull") ->
            BsonArray(fieldNameBson, emptyStrBson))))
      case _ =>
        project(BsonDocument(
          field.name -> BsonInt32(1),
          s"${field.name}Str" -> BsonDocument($$("toString") ->
            BsonDocument($$("ifNull") -> BsonArray(fieldNameBson, emptyStrBson)))))
    }
  }

  def buildGroup(field: Field): BsonDocument = {
    val fieldToCountText = field.dataTypeOpt match {
      case Some(Data.StringType) => BsonString($$(field.name))
      case _                     => BsonString($$(s"${field.name}Str"))
    }
    // Grouping by value makes each _id distinct, e.g. "ab" and "abc" give lengths 2 and 3, so
    // "abc" sorts first.
    BsonDocument(
      $$("group") -> BsonDocument(
        "_id" -> BsonString($$(field.name)),
        "length" -> BsonDocument($$("max") ->
          BsonDocument($$("strLenCP") -> fieldToCountText)))
    )
  }

  private def getRelatedFields(request: ReportRequest, schema: Schema): List[Field] = {
    val relatedFields: List[FieldName] =
      (request.groups.map(g => FieldName(g.name)) ++ request.fields.map(f => FieldName(f.name))).distinct

    relatedFields.map { fieldName =>
      val field = fieldName.value
      // The first schema field with a matching name supplies the type.
      val dataTypeOpt = schema.fields.find(_.name == field).map(_.dataType)
      Field(FieldName(field), dataTypeOpt)
    }
  }

  // Prefixes a name with "$" for use as a MongoDB operator or field path
  private def $$(value: String): String = "$" + value
}
