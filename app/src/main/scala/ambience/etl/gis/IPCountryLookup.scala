/*
 * Adds country names, resolved from IP address fields with a MaxMind database reader opened once
 * at object initialization, to streamed ETL records. build decodes the step JSON into Info and
 * returns the run stage, or a BuildError if the reader failed to load. buildPanel and savePanel
 * pass the same Info through a text-list panel item.
 */
package ambience
package etl
package gis

import ambience.etl.Builder.Context
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.panel.Panel
import cats.implicits._
import com.alvator.arch.Elixir
import com.maxmind.geoip2.DatabaseReader
import com.typesafe.config.Config
import io.circe.generic.auto._
import io.circe.syntax.EncoderOps
import io.circe.Json
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.BsonString

import java.io.File
import java.net.InetAddress
import scala.util.{Failure, Success, Try}

/**
  * Adds a "<field>Country" value for each configured IP field,
  * looked up in a MaxMind country database.
  */
object IPCountryLookup extends PanelBuilder {

  final case class Info(
      ips: List[String] = List("field")
  )

  override val stepType: ETLStepType = ETLStepType("gis.IPCountryLookup")

  val config: Config = Elixir.get[Config]

  val countryDB = new File(
    config.getString("elixir.data.gis.max-mind.country-db")
  )

  /**
   * Try keeps a missing or unreadable database file from failing object initialization; build
   * reports it later as an error.
   */
  val tryDbReader = Try(new DatabaseReader.Builder(countryDB).build())

  def build(cxt: Context, step: ETLStep) =
    tryDbReader match {
      case Success(dbReader) =>
        step.json
          .as[Info]
          .bimap(err => error(step, err), info => run(dbReader)(info))
      case Failure(ex) =>
        Left(BuildError(s"Can't load CountryDB from $countryDB $ex"))
    }

  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // If the step JSON is missing or cannot be decoded, Info defaults are used, so the panel shows
    // one "field" entry.
    val info = step.json.as[Info].toOption.getOrElse(Info())

    val ipFields = PanelItem.textList("ips", "IP Fields", info.ips)

    Task(Panel(List(ipFields)))
  }

  override def savePanel(cxt: PanelBuilder.Context ,step: ETLStep, results :Json): Task[Either[String, ETLStep]] =
    Task {
      results.as[Info].bimap(
        err => err.message,
        info => step.copy(json = info.asJson)
      )
    }

  def run(dbReader: DatabaseReader)(info: Info)(from: Observable[ETLRecord]) =
    // With no IP fields configured, the stream passes through unchanged.
    if (info.ips.isEmpty) from
    else
      from.map { doc =>
        val pairs = for {
          ipField <- info.ips
          // A missing field, an unparsable address or a failed lookup drops only that field
          // through the Option chain; for example, with ips "src" and "dst" where only src
          // resolves, just srcCountry is added.
          ipValue <- doc.get[BsonString](ipField)
          ipAddress <- Try {
            InetAddress.getByName(ipValue.getValue)
          }.toOption
          country <- Try {
            dbReader.country(ipAddress)
          }.toOption.map(_.getCountry.getName)
        } yield ipField + "Country" -> BsonString(country)

        // A record with no resolved country is returned as is.
        if (pairs.nonEmpty) {
          doc ++ pairs
        } else doc
      }
}
