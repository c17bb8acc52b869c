/*
 * Groups the two coordinate-conversion builders into one ETL node category, exposing their step
 * types under a category key and registering them with the "geo-etl" i18n resources.
 */
package ambience.etl.geo

import ambience.etl.{Builder, ETLNodeCategory, ETLStepCategory, StepBuilderRegistry}

object GeoCategory extends ETLNodeCategory:
  final case class SVY21(northing: Double, easting: Double)
  final case class LatLong(latitude: Double, longitude: Double)

  lazy val all: List[Builder] = List(
    LatLongToSvy21,
    Svy21ToLatLong
  )

  /**
   * Step types keep the order of all, so the lat/long-to-SVY21 step comes first.
   */
  lazy val definition: ETLStepCategory =
    ETLStepCategory(
      "Category.geo",
      all.map: builder =>
        builder.stepType
    )

  def register(): Unit =
    all.foreach(StepBuilderRegistry.register)
    StepBuilderRegistry.addI18N("geo-etl")
  end register
