package ambience
package adhocreport

import io.circe.derivation.{Configuration, ConfiguredDecoder, ConfiguredEncoder}
import io.circe.{Decoder, Encoder, Json}

object Model:
  sealed trait LayoutType extends LayoutProperties:
    /**
     * Any LayoutType that does not override this reports -1.
     */
    val value: Int = -1

  final case class Layout(display: String, layoutType: LayoutType, preview: Preview, theme: String)
  object Layout:
    /**
     * Configuration.default uses field names unchanged as JSON keys, so renaming a field changes
     * the format and earlier JSON no longer decodes.
     */
    implicit val encoder: Encoder[Layout] = ConfiguredEncoder.derived(using Configuration.default)
    implicit val decoder: Decoder[Layout] = ConfiguredDecoder.derived(using Configuration.default)

  final case class Row(show: Boolean, name: String)
  object Row:
    implicit val encoder: Encoder[Row] = ConfiguredEncoder.derived(using Configuration.default)
    implicit val decoder: Decoder[Row] = ConfiguredDecoder.derived(using Configuration.default)

  final case class TableProperties(title: String, allHeader: Row, allFooter: Row)
  object TableProperties:
    implicit val encoder: Encoder[TableProperties] = ConfiguredEncoder.derived(using Configuration.default)
    implicit val decoder: Decoder[TableProperties] = ConfiguredDecoder.derived(using Configuration.default)

  /**
   * Extending Product with Serializable keeps inferred types of mixed subtypes as DimFieldBase
   * instead of a wider intersection type.
   */
  sealed trait DimFieldBase extends Product with Serializable:
    def name: FieldName
    def columnProperties: ColumnProperties

  /**
   * These defaults apply only when constructing in Scala; under Configuration.default the decoder
   * does not use them, so JSON lacking any of these keys fails to decode.
   */
  final case class DimField(
    name: FieldName,
    columnProperties: ColumnProperties = ColumnProperties(sort = DimFieldBase.NoSort),
    function: FieldFunction = FieldFunction(),
    cellProperties: Json = Json.obj()
  ) extends DimFieldBase

  object DimField:
    implicit val encoder: Encoder[DimField] = ConfiguredEncoder.derived(using Configuration.default)
    implicit val decoder: Decoder[DimField] = ConfiguredDecoder.derived(using Configuration.default)

  final case class Derivative(
    name: String,
    expression: String,
    dataType: com.alvator.coredata.Data.Type,
    format: String,
    alignment: String
  )

  object Derivative:
    implicit val encoder: Encoder[Derivative] = ConfiguredEncoder.derived(using Configuration.default)
    implicit val decoder: Decoder[Derivative] = ConfiguredDecoder.derived(using Configuration.default)

  final case class Field(name: FieldName, dataType: com.alvator.coredata.Data.Type)
  object Field:
    implicit val encoder: Encoder[Field] = ConfiguredEncoder.derived(using Configuration.default)
    implicit val decoder: Decoder[Field] = ConfiguredDecoder.derived(using Configuration.default)

  final case class Predefine(
    name: String,
    layout: Layout,
    data: Data,
    tableProperties: TableProperties,
    adhocFields: List[AdhocField]
  )
  object Predefine:
    /**
     * Copies layout, data and tableProperties out of the given Settings.
     */
    def apply(name: String, settings: Settings, adhocFields: List[AdhocField]): Predefine =
      new Predefine(name, settings.layout, settings.data, settings.tableProperties, adhocFields)

    implicit val encoder: Encoder[Predefine] = ConfiguredEncoder.derived(using Configuration.default)
    implicit val decoder: Decoder[Predefine] = ConfiguredDecoder.derived(using Configuration.default)

  sealed trait Preview extends LayoutProperties
