/*
 * Groups one running job's id, kill switch and logger together.
 */
package ambience.etl.runtime

import ambience.api.Jobs.JobId
import ambience.etl.ETLLogger

class RunningJob (val id: JobId, val killSwitch: KillSwitch, val logger: ETLLogger)
