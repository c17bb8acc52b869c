/*
 * Validates uploaded data-mixer JSON by decoding it as a MixerUploadStructure, extracting its id
 * and name, and auditing uploads under the data-mixers component.
 */
package ambience.dataMixer.management

import ambience.datablend.model.MixerUploadStructure
import ambience.framework.SafeUploadHandler
import ambience.framework.SafeUploadHandler.{ExtractedInfo, Request, Result}
import com.alvator.api.AuditAPI.Component
import com.alvator.codex.CodexCollection
import io.circe.Json
import io.circe.generic.auto._
import monix.eval.Task
import org.mongodb.scala.bson.BsonString

object UploadHandler extends SafeUploadHandler {
    
    /**
     * Reuses the collection task from DataMixerManager.
     */
    val cltnT: Task[CodexCollection] = DataMixerManager.cltnT
    
    lazy val component: Component = Component("data-mixers", "main")
    
    /**
     * A decode failure becomes a Left task from decodingFailed; success yields the id as a
     * BsonString plus the name.
     */
    def isValidContent(json: Json): Either[Task[Result], ExtractedInfo] = json.as[MixerUploadStructure].left.map {
        decodingFailed("data-mixer", _)
    }.map { dus =>
        ExtractedInfo(BsonString(dus._id), dus.name)
    }
    
    /**
     * Passes this handler's component to the shared audit.
     */
    override def audit(request: Request, result: Result): Task[Unit] = SafeUploadHandler.audit(component, request, result)
    
}
