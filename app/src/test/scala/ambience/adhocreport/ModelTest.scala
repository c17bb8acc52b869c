/*
 * Checks the circe codecs and derived values of Model directly, without HTTP. Field filters
 * round-trip as one-key objects named by their type. A hand-built ReportRequest JSON decodes with
 * name lookups and fallbacks applied.
 */
package ambience.adhocreport

import ambience.adhocreport.Model._
import io.circe.Json
import io.circe.parser.decode
import io.circe.syntax._

class ModelTest extends munit.FunSuite {

  test("field filters are written as one-key objects and read back; an unknown filter type fails") {
    val filters: List[FieldFilter] = List(FilterSet(List(Json.fromString("a"))), FilterIntRange(Some(1), None))
    // The missing upper bound of FilterIntRange is written as null, not left out.
    assertEquals(filters.asJson.noSpaces, """[{"FilterSet":{"values":["a"]}},{"FilterIntRange":{"from":1,"to":null}}]""")
    assertEquals(decode[List[FieldFilter]](filters.asJson.noSpaces), Right(filters))
    // An object whose single key names no filter type is refused as a Left.
    assert(decode[FieldFilter]("""{"FilterSomething":{}}""").isLeft)
  }

  test("a report request reads layout and preview by id or name, with fallbacks, and maps _id to originalId") {
    // Uses "_id" as a group name, a layout given by the name "Drill-Down", and a preview "no-such"
    // that matches nothing.
    val json = Json.obj(
      "reportTitle" -> "t".asJson, "reportId" -> "r".asJson, "adhocFields" -> Json.arr(), "filters" -> Json.arr(),
      "groups" -> Json.arr(Json.obj("name" -> "_id".asJson)),
      "fields" -> Json.arr(DimField(FieldName("amount")).asJson), "derivatives" -> Json.arr(),
      "layoutType" -> "Drill-Down".asJson, "display" -> "display-row-100".asJson, "preview" -> "no-such".asJson,
      "tableProperties" -> TableProperties("", Row(true, "h"), Row(true, "f")).asJson,
      "datasetName" -> "sales".asJson, "timeZone" -> "UTC".asJson, "calendar" -> "gregorian".asJson, "uuid" -> "u1".asJson,
      "showingPage" -> 0.asJson, "drillDownPath" -> Json.arr(), "exportType" -> "xlsx".asJson, "pageFormat" -> Json.Null)
    val request = json.as[ReportRequest].fold(e => fail(e.toString), identity)
    assertEquals(request.layoutType, DrillDown)
    assertEquals(request.getLimit, Some(500)) // an unknown preview is Preview500
    // The display id "display-row-100" resolves to the value 100.
    assertEquals(request.getDisplay.value, 100)
    assertEquals(request.exportType, XLSXType)
    // The group named "_id" is read back as Util.OriginalId.
    assertEquals(request.groupNamesIdHandled, List(Util.OriginalId))
    // uuid "u1" gives the collection name "adhoc-rep-u1".
    assertEquals(request.cltnName, "adhoc-rep-u1")
    // A layout string that matches nothing falls back to Block.
    assertEquals(LayoutType.fromString("unknown"), Block)
  }
}
