package ambience.adhocreport

import io.circe.{Decoder, Encoder, HCursor}
import io.circe.derivation.{Configuration, ConfiguredDecoder, ConfiguredEncoder}

private[ambience] object Model {

  /**
   * Permits == between FieldFilter values under strict equality.
   */
  sealed trait FieldFilter derives CanEqual

  final case class DatasetDefinition(
                                      name: String
                                    )

  final case class FieldName(value: String) extends AnyVal

  object FieldName {
    // Field names are plain JSON strings
    implicit val codec: Decoder[FieldName] = new Decoder[FieldName] {
      def apply(c: HCursor): Decoder.Result[FieldName] = c.as[String].map(FieldName(_))
    }
  }

  final case class AdhocField(
                               name: FieldName,
                               prettyName: FieldName,
                               sortField: String,
                               show: Boolean
                             )

  object AdhocField {
    implicit val codec: Decoder[AdhocField] = new Decoder[AdhocField] {
      // All four keys are required, and the first missing or mistyped one, in this order, is the
      // error returned.
      def apply(c: HCursor): Decoder.Result[AdhocField] =
        for {
          name <- c.downField("name").as[FieldName]
          prettyName <- c.downField("prettyName").as[FieldName]
          sortField <- c.downField("sortField").as[String]
          show <- c.downField("show").as[Boolean]
        } yield AdhocField(name, prettyName, sortField, show)
    }
  }

  final case class AdhocReport(
                                name: String,
                                owner: String,
                                dataset: String,
                                fields: List[AdhocField],
                                settings: Settings,
                                sortFields: List[SortField]
                              )

  final case class SortOrder(
                              name: String, order: Int
                            )

  object SortOrder {
    /**
     * The default configuration keeps member names as they are, so JSON keys are exactly "name"
     * and "order", and "order" must be an integral number.
     */
    implicit val encoder: Encoder[SortOrder] = ConfiguredEncoder.derived[SortOrder](using Configuration.default)
    implicit val decoder: Decoder[SortOrder] = ConfiguredDecoder.derived[SortOrder](using Configuration.default)
  }

  final case class SortField(
                              sortField: String,
                              sortOrders: List[SortOrder]
                            )

  object SortField {
    implicit val encoder: Encoder[SortField] = ConfiguredEncoder.derived[SortField](using Configuration.default)
    implicit val decoder: Decoder[SortField] = ConfiguredDecoder.derived[SortField](using Configuration.default)
  }

  /**
   * tableProperties comes after the defaulted lists, so leaving those lists out needs
   * tableProperties passed by name.
   */
  final case class Settings(
                             data: Data,
                             layout: Layout,
                             predefines: List[Predefine] = Nil,
                             derivatives: List[Derivative] = Nil,
                             tableProperties: TableProperties
                           )

  object Settings {
    /**
     * Configuration.default leaves constructor defaults off, so the Nil defaults below are not
     * filled in while decoding and count only when code builds these values directly.
     */
    implicit val encoder: Encoder[Settings] = ConfiguredEncoder.derived[Settings](using Configuration.default)
    implicit val decoder: Decoder[Settings] = ConfiguredDecoder.derived[Settings](using Configuration.default)
  }

  final case class Data(
                         filters: List[SchemaField] = Nil,
                         fields: List[DimField] = Nil,
                         groups: List[DimGroup] = Nil
                       )

  object Data {
    implicit val encoder: Encoder[Data] = ConfiguredEncoder.derived[Data](using Configuration.default)
    implicit val decoder: Decoder[Data] = ConfiguredDecoder.derived[Data](using Configuration.default)
  }

  final case class SchemaField(field: Field, active: Boolean, fieldFilter: FieldFilter)

  object SchemaField {
    /**
     * Derivation needs Field and FieldFilter codecs in implicit scope at compile time.
     */
    implicit val encoder: Encoder[SchemaField] = ConfiguredEncoder.derived[SchemaField](using Configuration.default)
    implicit val decoder: Decoder[SchemaField] = ConfiguredDecoder.derived[SchemaField](using Configuration.default)
  }

}
