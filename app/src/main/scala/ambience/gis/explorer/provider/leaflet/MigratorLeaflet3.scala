/*
 * Upgrades a Leaflet explorer JSON document from version 2.0 to 3.0 by adding a default legend
 * control. run passes a matching document through super.run, decodes that result with the version
 * 2 model and re-encodes it. It then merges in the legend settings and checks the result by
 * decoding it with the current Leaflet model. Decoding failures become a Left, and documents at
 * other versions come back unchanged with migrated set to false.
 */
package ambience.gis.explorer.provider.leaflet

import ambience.gis.explorer.provider.{Migrator, MigrationResult}
import ambience.gis.explorer.provider.leaflet.models.Model2
import com.alvator.arch.LoggingHelper2
import ambience.gis.provider.mpleaflet.{Model => LeafletModel}
import LeafletModel._

import io.circe.{Json, JsonNumber}
import io.circe.generic.auto._
import io.circe.syntax._

trait MigratorLeaflet3 extends Migrator with LoggingHelper2 {

  override val fromVersion: String = "2.0"

  override val version: String = "3.0"

  /**
   * Matches only the exact string "2.0", so "2" or "3.0" are not migrated.
   */
  override def canMigrate(version: String): Boolean = version match {
    case f if f == fromVersion => true
    case _ => false
  }

  override def run(json: Json): Either[String, MigrationResult] = {
    if (canMigrate(getVersion(json))) {
      log.info(s"MigratorLeaflet3 GisExplorer Leaflet Provider version $fromVersion found.")
      log.info(s"Migrating from version $fromVersion to version $version")
      // Any Left from super.run is returned as is, and this step is skipped.
      super.run(json) match {
        case Left(msg) => Left(msg)
        case Right(migrationResult) =>
          val migratedJson = migrationResult.json

          migratedJson.as[Model2.GISLeafletExplorer] match {
            case Left(msg) =>
              log.info(json.spaces2)
              log.error(s"MigratorLeaflet3 Migration failed: $msg")
              Left(msg.getMessage)

            case Right(explorer) =>

              val columns = JsonNumber.fromString("1").map(Json.fromJsonNumber)
                .getOrElse(throw new Exception("Invalid json number."))

              val jsonOptions = Json.obj(
                "position" -> Json.fromString("bottomleft"),
                "collapsed" -> Json.False,
                "groupByLayers" -> Json.True,
                "columns" -> columns,
                "canFilter" -> Json.False
              )

              val legendControl = Json.obj(
                "enabled" -> Json.True,
                "jsonOptions" -> jsonOptions
              )

              // Version 3 adds a default legend control to the explorer
              val json2 = Json.obj(
                "legendControl" -> legendControl
              )

              // With deepMerge, json2 wins where keys clash and nested objects are merged, so an
              // existing legendControl keeps its other fields.
              val json3 = explorer.asJson.deepMerge(json2)

              // Re-encoding the decoded model keeps only the fields that model knows.
              json3.as[GISLeafletExplorer] match {
                case Left(err) => Left(err.getMessage)
                case Right(newExplorer) => Right(MigrationResult(migrated = true, json = newExplorer.asJson))
              }
          }
      }
    }
    else Right(MigrationResult(migrated = false, json))
  }
}
