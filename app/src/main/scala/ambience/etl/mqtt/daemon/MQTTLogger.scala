/*
 * Sends log messages through the context's logging task, run fire-and-forget on one cached
 * scheduler shared by every instance.
 */
package ambience.etl.mqtt.daemon

import ambience.etl.Builder.Context
import com.alvator.arch.LogMessage
import monix.execution.Scheduler

class MQTTLogger(cxt: Context) {
   lazy val io = MQTTLogger.sharedIo

   def log(msg: LogMessage) = cxt.logT(msg).runAsyncAndForget(io)
 }

object MQTTLogger {
   private lazy val sharedIo = Scheduler.cached("MQTT-Logger", 1, 1)
}
