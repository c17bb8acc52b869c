/*
 * Pairs a data field with an optional sort setting.
 */
package ambience.dashboard.view.pivot

final case class PivotField(field: com.alvator.coredata.Data.Field, sort: Option[String])
