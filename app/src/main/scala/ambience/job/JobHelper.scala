/*
 * Turns a job log into a list of headers. Each log entry maps to at most one header according to
 * its type, and entries of any other type are dropped. Elapsed-time and status-code headers are
 * then appended last.
 */
package ambience.job

import com.alvator.arch.job._
import com.alvator.gravity.Gravity.Header

object JobHelper {

  def jobHeaders(jobLog: IJobLog): List[Header] = jobLog.entries().flatMap(buildEntryHeader) ++List(
    Header("X-elxjob.ElapsedTime", jobLog.elapsedTime().toString),
    Header("X-elxjob.StatusCode", jobLog.statusCode().value().toString)
  )

  def buildEntryHeader(entry: JobEntry): Option[Header] = entry match {
    case e: JobMimeType => Some(Header("X-elxjob.MimeType", e.mimeType().value()))
    case e: JobPageCount => Some(Header("X-elxjob.PageCount", e.pages().toString))
    case e: JobRecordCount => Some(Header("X-elxjob.RecordCount", e.records().toString))
    case e: JobByteCount => Some(Header("X-elxjob.ByteCount", e.bytes.toString))
    case e: JobResult => Some(Header("X-elxjob.Result", e.location()))
    case e: JobResultUnzipped => Some(Header("X-elxjob.ResultUnzipped", e.location()))
    // The exception header holds the error name and message joined by one space. The None from the
    // fallback case lets flatMap in jobHeaders skip the entry.
    case e: JobException => Some(Header("X-elxjob.Exception", s"${e.ex.name} ${e.ex.message}"))
    case e: JobAuthentication => Some(Header("X-elxjob.Authentication", e.text))
    case _ => None
  }
}
