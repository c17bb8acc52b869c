package ambience.queue

import io.circe.Json

import java.time.Instant
import scala.util.Try

/** Reads a job's queue settings from the parameters it is requested with. */
object QueueUtil {
  val DefaultPriority = 0

  /** "jobType" in the parameters, else the given one. */
  def getJobType(params: Json, default: String): String =
    params.hcursor.downField("jobType").as[String].getOrElse(default)

  /** "jobPriority" in the parameters; a higher number runs sooner. */
  def getJobPriority(params: Json): Int =
    params.hcursor.downField("jobPriority").as[Int].getOrElse(DefaultPriority)

  /** "runAfter" in the parameters, as epoch milliseconds or an ISO-8601 instant. */
  def getRunAfter(params: Json): Option[Long] = {
    val cursor = params.hcursor.downField("runAfter")
    cursor.as[Long].toOption orElse
      cursor.as[String].toOption.flatMap(s => Try(Instant.parse(s).toEpochMilli).toOption)
  }
}
