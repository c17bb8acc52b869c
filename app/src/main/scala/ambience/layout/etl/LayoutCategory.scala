/*
 * Registers the layout ETL step builders and derives the step category from them. Loads a Layout
 * by laying the stored document's JSON over a default Layout's JSON, so missing fields keep their
 * defaults.
 */
package ambience
package layout
package etl

import io.circe._
import io.circe.syntax._

import com.alvator.mongodb.BsonTransform
import org.mongodb.scala.bson.collection.immutable.Document

import ambience.etl._

object LayoutCategory extends ETLNodeCategory {

  lazy val all: List[Builder] = List(
    RenderChoice, RenderDirectPDF, RenderHTML, RenderPDF, RenderStep, RenderXLSX
  )

  def register(): Unit = {
    all.foreach(StepBuilderRegistry.register)
    StepBuilderRegistry.addI18N("layout-etl")
  }

  /** Step Category Definition generated from all registered builders */
  lazy val definition =
    ETLStepCategory("Category.layout", all.map(builder => builder.stepType))

  lazy val LayoutJson: Json = Layout().asJson(Layout.encoder)

  def loadLayout(doc: Document): Decoder.Result[Layout] =
    // In deepMerge the document's values win, and nested objects merge key by key.
    LayoutJson.deepMerge(BsonTransform.toJson(doc.toBsonDocument)).as[Layout]

}
