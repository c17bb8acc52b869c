package ambience.etl
package gis

/** The gis steps: geo layers added and deleted, GeoJSON points, countries of IP addresses. */
object GISCategory extends ETLNodeCategory {

  lazy val all: List[Builder] = List(AddGeoLayer, DeleteGeoLayer, GeoJsonPoint, IPCountryLookup)

  lazy val definition: ETLStepCategory =
    ETLStepCategory("Category.gis", all.map(_.stepType))

  def register(): Unit =
    all.foreach(StepBuilderRegistry.register)
}
