package ambience.adhocreport

import io.circe._
import io.circe.derivation._

object Model {
  final case class ReportRequest(
    reportTitle: String,
    reportId: String,
    adhocFields: List[AdhocField],
    filters: List[SchemaField],
    groups: List[DimGroup],
    fields: List[DimField],
    derivatives: List[Derivative],
    layoutType: LayoutType,
    display: String,
    preview: Preview,
    tableProperties: TableProperties,
    datasetName: String,
    timeZone: String,
    calendar: String,
    uuid: String,
    showingPage: Int = 0,
    drillDownPath: Path = Path(Nil),
    exportType: ExportType = NoExport,
    pageFormat: Option[PageFormat] = None) {
    def getDisplay: Display =
      ReportDisplay.fromString(display)

    /**
     * NoPreview and Preview500 cap rows at their value; every other preview, such as PreviewAll,
     * returns None, meaning no limit.
     */
    def getLimit: Option[Int] = preview match {
      case NoPreview => Some(preview.value)
      case Preview500 => Some(preview.value)
      case _ => None
    }

    val cltnName: String = s"adhoc-rep-$uuid"

    // The Id field is replaced by the OriginalId field
    val fieldsIdHandled: List[DimField] = fields.map(f =>
      if (f.name.value == Util.Id) f.copy(name = FieldName(Util.OriginalId)) else f
    )

    val groupNames: List[String] = groups.map(_.name.value)
    val groupNamesIdHandled: List[String] = Util.handleId(groupNames)
    val fieldNames: List[String] = fields.map(_.name.value)
    val fieldNamesIdHandled: List[String] = Util.handleId(fieldNames)
    /**
     * Checked after Id handling, so a request naming only Id still counts as having OriginalId.
     */
    val hasOriginalId: Boolean = (groupNamesIdHandled ++ fieldNamesIdHandled).contains(Util.OriginalId)
    // Field name to its sort field, only for fields that have a sort field
    val sortFieldMap: Map[FieldName, FieldName] = adhocFields.map(ar => ar.name -> FieldName(ar.sortField)).filter(_._2.value.nonEmpty).toMap
    val sortFields: List[String] = sortFieldMap.values.toList.map(_.value)

    /**
     * Only groups and fields count; filters and derivatives alone still leave the request blank.
     */
    def isBlank: Boolean =
      groups.isEmpty && fields.isEmpty
  }
  object ReportRequest {
    implicit lazy final val encoder: Encoder[ReportRequest] = ConfiguredEncoder.derived
    implicit lazy final val decoder: Decoder[ReportRequest] = ConfiguredDecoder.derived
  }

  final case class Path(values: List[Json]) {
    val length: Int = values.length
    val lastOpt: Option[Json] = values.lastOption
    val isEmpty: Boolean = values.isEmpty

    /**
     * Never returns an empty Path: a path of zero or one values gives None.
     */
    def dropRightOpt: Option[Path] =
      if (values.size > 1) Some(Path(values.dropRight(1))) else None

    /**
     * Right-associative: a :: b calls b.::(a) and puts a's values first, so Path(x) :: Path(y, z)
     * gives Path(x, y, z).
     */
    def ::(p: Path): Path = Path(p.values ++ values)

    /**
     * Strings print unquoted and values join with " -> ", so ["US", 3] prints as US -> 3.
     */
    override def toString: String =
      values.map {
        case Json.Null => "null"
        case Json.True => "true"
        case Json.False => "false"
        case json if json.isNumber => json.asNumber.get.toString
        case json if json.isString => json.asString.get
        case json if json.isArray => json.asArray.get.mkString("[", ",", "]")
        case json if json.isObject => json.asObject.get.toMap.mkString("{", ",", "}")
      }.mkString(" -> ")
  }
  object Path {
    implicit final val encoder: Encoder[Path] =
      Encoder[List[Json]].contramap[Path](_.values)

    implicit final val decoder: Decoder[Path] =
      Decoder[List[Json]].map(Path(_))
  }

  sealed trait ExportType {
    val id: String
  }

  sealed trait LayoutType extends LayoutProperties {
    val value: Int = -1
  }
  case object AlignLeft extends LayoutType {
    val id: String = "align-left"
    val name: String = "Align Left"
  }
  case object Block extends LayoutType {
    val id: String = "block"
    val name: String = "Block"
  }
  case object DrillDown extends LayoutType {
    val id: String = "drill-down"
    val name: String = "Drill-Down"
  }
  case object MasterDetail extends LayoutType {
    val id: String = "master-detail"
    val name: String = "Master-Detail"
  }
  case object Step extends LayoutType {
    val id: String = "step"
    val name: String = "Step"
  }
  case object Summary extends LayoutType {
    val id: String = "summary"
    val name: String = "Summary"
  }
  case object BlankLayout extends LayoutType {
    val id: String = "blank-layout"
    val name: String = "Blank-Layout"
  }
  object LayoutType {
    /**
     * Accepts either the id or the display name; any other string, including BlankLayout's, is
     * logged and falls back to Block.
     */
    def fromString(layoutId: String): LayoutType = layoutId match {
      case AlignLeft.id | AlignLeft.name => AlignLeft
      case Block.id | Block.name => Block
      case DrillDown.id | DrillDown.name => DrillDown
      case MasterDetail.id | MasterDetail.name => MasterDetail
      case Step.id | Step.name => Step
      case Summary.id | Summary.name => Summary
      case other =>
        println(s"Unknown layout type: $other. Set default as Block layout type")
        Block
    }
    implicit final val codec: Decoder[LayoutType] =
      Decoder[String].map(x => LayoutType.fromString(x))
  }

  sealed trait Preview extends LayoutProperties
  object Preview {
    /**
     * Matches either name or id; any unrecognised string falls back to Preview500.
     */
    def fromString(name: String): Preview = name match {
      case Preview500.name | Preview500.id => Preview500
      case PreviewAll.name | PreviewAll.id => PreviewAll
      case NoPreview.name | NoPreview.id => NoPreview
      case _ => Preview500
    }
    implicit final val codec: Decoder[Preview] =
      Decoder[String].map(x => Preview.fromString(x))
  }

  trait Display extends LayoutProperties {
    /**
     * Equality is by id only; names and values are ignored.
     */
    def isEqual(display: Display): Boolean = this.id == display.id
    def isEqual(displayId: String): Boolean = this.id == displayId
  }

  sealed trait LayoutProperties {
    val id: String
    val name: String
    val value: Int
  }

  final case class RowStyle(className: String, style: Map[String, String], cells: List[Map[String, String]]) {
    /**
     * Splits on single spaces, so "a  b" yields Set("a", "", "b").
     */
    def classNameSet: Set[String] = className.split(" ").toSet
  }
  object RowStyle {
    implicit lazy final val encoder: Encoder[RowStyle] = ConfiguredEncoder.derived
    implicit lazy final val decoder: Decoder[RowStyle] = ConfiguredDecoder.derived
  }
}
