package ambience.adhocreport

import io.circe._

object Model {

  // ------------------------------------------------------------------------------------------
  // Field Types
  val fieldNameKeyEncoder: KeyEncoder[FieldName] = new KeyEncoder[FieldName] {
    def apply(key: FieldName): String = key.value
  }
  val fieldNameKeyDecoder: KeyDecoder[FieldName] = new KeyDecoder[FieldName] {
    // Every string key decodes, including the empty string, so map decoding never fails on a key.
    def apply(key: String): Option[FieldName] = Some(FieldName(key))
  }
  def fieldNameFromString(name: String): FieldName = FieldName(name)

  // ------------------------------------------------------------------------------------------
  // Field Descriptions

  // Fallback used when the field name itself is missing
  def adhocFieldNameDefault = Right("")
  private def adhocFieldFromParts(name: String, prettyName: String,
    sortField: String, show: Boolean) =
    AdhocField(FieldName(name), FieldName(prettyName), sortField, show)
  def adhocFieldDecoder(c: HCursor, name: String) =
    // Because of orElse, a missing or wrongly typed field takes its default instead of failing, so
    // this result is always Right.
    for {
      prettyName <- c.downField("prettyName").as[String].orElse(Right(""))
      sortField <- c.downField("sortField").as[String].orElse(Right(""))
      // Fields default to shown unless "show" is explicitly false.
      show <- c.downField("show").as[Boolean].orElse(Right(true))
    } yield adhocFieldFromParts(name, prettyName, sortField, show)

  // First entry of a filter object, i.e. its type key and value
  def fieldFilterPairKey(json: JsonObject) = json.toList.headOption

  // ------------------------------------------------------------------------------------------
  // Groupings
  def dimGroupDecoder(c: HCursor, name: String) =
    for {
      // The Right wrapper only fits the for-comprehension; getOrElse means bad values never fail
      // decoding. The label falls back to the group's own name.
      columnProperties <- Right(ColumnProperties(
        c.downField("columnProperties").downField("label").as[String].getOrElse(name),
        c.downField("columnProperties").downField("sort").as[String].getOrElse(""),
        c.downField("columnProperties").downField("alignment").as[String].getOrElse("left"),
        c.downField("columnProperties").downField("format").as[String].getOrElse("")))
      // With no properties, the header is hidden and the footer shown.
      properties <- Right(GroupProperties(
        c.downField("properties").downField("showHeader").as[Boolean].getOrElse(false),
        c.downField("properties").downField("showFooter").as[Boolean].getOrElse(true)))
    } yield DimGroup(FieldName(name), columnProperties, properties)

  // ----------------------------------------------------------------------
  // Field Values
  def intValueJson(value: Int) = Json.fromInt(value)
  def intValueNull = Json.Null
  def intValueWrap(value: Option[Int]) = IntValue(value)
  def longValueJson(value: Long) = Json.fromLong(value)
  def longValueNull = Json.Null
  def longValueWrap(value: Option[Long]) = LongValue(value)
  /**
   * NaN and infinite values have no JSON number form, so they are written as null.
   */
  def doubleValueJson(value: Double) = Json.fromDoubleOrNull(value)
  def doubleValueNull = Json.Null
  def doubleValueWrap(value: Option[Double]) = DoubleValue(value)
  def decimal128ValueJson(value: BigDecimal) = Json.fromBigDecimal(value)
  def decimal128ValueNull = Json.Null
  def decimal128ValueWrap(value: Option[BigDecimal]) = Decimal128Value(value)

  def previewFromName(name: String) = Preview.fromString(name)

  // ---------------------------------------------------------------------
  // Paths
  def pathToString(json: Json) = json.noSpaces
  def pathFromList(paths: List[Json]): Path = Path(paths)

  // ------------------------------------------------------------------------------------------
  // The overall report layout types
  def layoutTypeFromId(layoutId: String) = LayoutType.fromString(layoutId)

  // Missing padding and size values default to 0.0
  def cellPropertiesDecoder(c: HCursor, cellType: String) =
    for {
      // A value that is present but fails to decode as a Double also becomes 0.0.
      properties <- Right(CellProperties.Properties(
        c.downField("properties").downField("paddingTop").as[Double].getOrElse(0.0),
        c.downField("properties").downField("paddingRight").as[Double].getOrElse(0.0),
        c.downField("properties").downField("paddingBottom").as[Double].getOrElse(0.0),
        c.downField("properties").downField("paddingLeft").as[Double].getOrElse(0.0),
        c.downField("properties").downField("width").as[Double].getOrElse(0.0),
        c.downField("properties").downField("height").as[Double].getOrElse(0.0)))
    } yield CellProperties(CellType.fromString(cellType), properties)

  def exportTypeFromName(name: String) = ExportType.fromString(name)

}
