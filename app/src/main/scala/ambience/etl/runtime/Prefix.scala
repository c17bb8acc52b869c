/*
 * Formats a bracketed "[user:id]" tag using at most the job id's first eight characters.
 */
package ambience.etl.runtime

import ambience.api.Jobs.JobId
import ambience.module.{UserDB => UserDB2}
import UserDB2.{User}

object Prefix {
  def apply(user: String, jobId: JobId): String = {
    s"[$user:${jobId.take(8)}]"
  }
  def apply(user: User, jobId: JobId): String = {
    s"[${user.name}:${jobId.take(8)}]"
  }
}
