/*
 * Declares the contract for versioned explorer JSON migrations, with shared version lookup and id
 * creation. Migrator accepts any version and returns the input unchanged, with migrated set to
 * false.
 */
package ambience.gis.explorer.provider

import java.util.UUID

import com.alvator.json.JsonLens.root
import io.circe.Json
import monix.execution.Scheduler.Implicits.global

case class MigrationResult(migrated: Boolean, json: Json)
trait Migration {

  val VersionLens = root.version.string

  val version: String
  def run(json: Json): Either[String, MigrationResult]
  def canMigrate(version: String): Boolean
  /**
   * Documents with no string version field are treated as 1.0.
   */
  def getVersion(json: Json) : String = VersionLens.getOption(json).getOrElse("1.0")
  def createUniqueId() : String = {
    UUID.randomUUID().toString
  }
}

class Migrator extends Migration {

  val fromVersion : String = ""
  val version : String = ""
  def run(json: Json): Either[String, MigrationResult] = Right(MigrationResult(migrated = false, json))
  def canMigrate(version: String): Boolean = true
}
