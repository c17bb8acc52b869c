package ambience.adhocreport

object Model {

  import io.circe._
  import io.circe.generic.semiauto._

  /**
   * Describe filter on fields.
   */
  sealed trait FieldFilter

  /**
   * Filter given as a range.
   */
  sealed trait FilterRange extends FieldFilter

  final case class ExportRequest(id: String, cltnName: String, zoneId: String,
                                 calendar: String, styleInfo: StyleInfo, reportRequest: ReportRequest)

  object ExportRequest {
    /**
     * Lazy, so the derived codec is built on first use rather than during object initialisation.
     */
    implicit final lazy val encoder: Encoder[ExportRequest] = deriveEncoder
    implicit final lazy val decoder: Decoder[ExportRequest] = deriveDecoder
  }

  final case class StyleInfo(layout: String, style: Map[String, String], rows: List[RowStyle])

  object StyleInfo {
    implicit final lazy val encoder: Encoder[StyleInfo] = deriveEncoder
    implicit final lazy val decoder: Decoder[StyleInfo] = deriveDecoder
  }

  //<editor-fold desc="Model for style information">
  sealed trait LayoutProperties {
    def id: String

    def name: String

    def value: Int
  }

  final case class CellProperties(`type`: CellType, properties: CellProperties.Properties)

  object CellProperties {

    /**
     * These zero defaults match the decoder's fallback for absent fields.
     */
    final case class Properties(paddingTop: Double = 0, paddingRight: Double = 0, paddingBottom: Double = 0,
                                paddingLeft: Double = 0, width: Double = 0, height: Double = 0)

    implicit val encoder: Encoder[CellProperties] = new Encoder[CellProperties] {
      // fromDoubleOrNull writes NaN or infinite values as null, and those decode back as 0.0, so
      // they do not survive a round trip.
      final def apply(cell: CellProperties): Json = Json.obj(
        "type" -> Json.fromString(cell.`type`.id),
        "name" -> Json.fromString(cell.`type`.name),
        "properties" -> Json.obj(
          "paddingTop" -> Json.fromDoubleOrNull(cell.properties.paddingTop),
          "paddingRight" -> Json.fromDoubleOrNull(cell.properties.paddingRight),
          "paddingBottom" -> Json.fromDoubleOrNull(cell.properties.paddingBottom),
          "paddingLeft" -> Json.fromDoubleOrNull(cell.properties.paddingLeft),
          "width" -> Json.fromDoubleOrNull(cell.properties.width),
          "height" -> Json.fromDoubleOrNull(cell.properties.height)
        )
      )
    }

    implicit val decoder: Decoder[CellProperties] = new Decoder[CellProperties] {
      final def apply(c: HCursor): Decoder.Result[CellProperties] = {
        // A missing "properties" object or any missing padding or size field decodes as 0.0 rather
        // than failing. A null value does too, through the Option decoder behind getOrElse.
        val props = c.downField("properties")
        for {
          // Only "type" is read. The "name" field the encoder writes is ignored, so the type is
          // rebuilt from its id alone.
          cellType <- c.downField("type").as[String]
          paddingTop <- props.getOrElse[Double]("paddingTop")(0.0)
          paddingRight <- props.getOrElse[Double]("paddingRight")(0.0)
          paddingBottom <- props.getOrElse[Double]("paddingBottom")(0.0)
          paddingLeft <- props.getOrElse[Double]("paddingLeft")(0.0)
          width <- props.getOrElse[Double]("width")(0.0)
          height <- props.getOrElse[Double]("height")(0.0)
        } yield CellProperties(CellType.fromString(cellType),
          Properties(paddingTop, paddingRight, paddingBottom, paddingLeft, width, height))
      }
    }
  }
  //</editor-fold>

  sealed trait ExportType {
    def id: String
  }
  object ExportType {

    /**
     * Any string other than the two export ids maps to NoExport, so decoding never fails on an
     * unknown export type.
     */
    def fromString(name: String): ExportType = name match {
      case XLSXType.id => XLSXType
      case PDFType.id => PDFType
      case _ => NoExport
    }

    /**
     * Only a decoder is given, and it delegates to fromString.
     */
    implicit val codec: Decoder[ExportType] = new Decoder[ExportType] {
      final def apply(c: HCursor): Decoder.Result[ExportType] = c.as[String].map(fromString)
    }
  }

  case object NoExport extends ExportType {
    override val id: String = ""
  }
  case object XLSXType extends ExportType {
    override val id: String = "xlsx"
  }
  case object PDFType extends ExportType {
    override val id: String = "pdf"
  }

  case class PageFormat(format: String,
                        orientation: String,
                        measureUnit: String,
                        width: Float,
                        height: Float,
                        marginLeft: Float,
                        marginRight: Float,
                        marginTop: Float,
                        marginBottom: Float,
                        footerOption: Json = Json.obj(),
                        headerOption: Json = Json.obj(),
                        tableOption: Json = Json.obj())

  object PageFormat {
    implicit val encoder: Encoder[PageFormat] = deriveEncoder
    implicit val decoder: Decoder[PageFormat] = deriveDecoder
  }

}
