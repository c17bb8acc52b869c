package ambience.etl.s3

import ambience.etl.ETLRecord
import com.alvator.arch.LogMessage

/** A record with the message to log for it. */
final case class DocMsg(doc: ETLRecord, msg: LogMessage)
