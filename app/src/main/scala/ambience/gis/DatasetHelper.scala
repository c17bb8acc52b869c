/*
 * Builds gravity JSON handlers that describe the user's dataset schemas: one lists them all, and
 * one returns a single dataset named by a path segment. Each schema becomes a DatasetDefinition
 * flagged by whether it holds a geo field. Only the listing splits "dataset:subset" names into a
 * name and a subset.
 */
package ambience.gis

import ambience.api.Datasets.Name
import ambience.api.Datasets
import ambience.gis.Model.DatasetDefinition
import ambience.gravity.GravityHelper.seg1
import ambience.module.UserDB.User
import cats.implicits._
import com.alvator.arch.{Elixir, LoggingHelper2}
import com.alvator.coredata.Data.Field
import com.alvator.gravity.Gravity.Handler
import com.alvator.gravity.GravityResponse
import io.circe.generic.auto._
import io.circe.syntax._

object DatasetHelper extends LoggingHelper2 {
  lazy val datasets: Datasets = Elixir.get[Datasets]

  def getDatasets(user: User): Handler = _ => {
    for {
      m    <- datasets.getDatasetsWithSchema(user)
      // The subset starts empty here; merge fills it for colon names whose base dataset is also
      // listed.
      list =  m map {case (k, v) => DatasetDefinition(k.value, "", v, hasGeoFields(v.fields))}
    } yield GravityResponse.json(merge(list.toSeq).asJson)
  }

  def getDatasetSeg(user: User): Handler = seg1 { name => _ =>
    for {
      schema <- datasets.getSchema(user, Name(name.value))
      definition = DatasetDefinition(name.value, "", schema, hasGeoFields(schema.fields))
    } yield GravityResponse.json(definition.asJson)
  }

  // A geo field is a prefix that has both "<prefix>.coordinates" and "<prefix>.type" fields
  def hasGeoFields(fields: List[Field]): Boolean = {
    // Example: "loc.coordinates" gives the candidate "loc", which counts only if "loc.type" is
    // also present.
    val candidateNames = fields.filter(f => f.name.endsWith(".coordinates")).map(_.name.replace(".coordinates", ""))
    val found = candidateNames.filter { n =>
      val l = fields filter (f => f.name == s"$n.coordinates" || f.name == s"$n.type")
      l.size == 2
    }
    if (found.nonEmpty) true else false
  }

  // Splits "dataset:subset" names into name and subset when the plain dataset is also listed
  private def merge(dds: Seq[DatasetDefinition]): Seq[DatasetDefinition] = {
    val ddPlainNames = dds.map(_.name).filterNot(n => n.contains(":"))
    dds map (dd => {
      // Splits at the first colon, so "a:b:c" yields the name "a" and the subset "b:c".
      val idx = dd.name.indexOf(":")
      if (idx >= 0) {
        val dsName = dd.name.substring(0, idx)
        val subsetName = dd.name.substring(idx + 1)
        if (ddPlainNames.contains(dsName)) dd.copy(name = dsName, subset = subsetName)
        else dd
      } else dd
    })
  }
}
