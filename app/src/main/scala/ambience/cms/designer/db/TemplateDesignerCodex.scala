/*
 * Supplies the designer codex with the "CMSTemplates" artifact name and the templates collection,
 * obtained lazily as a Task.
 */
package ambience.cms.designer.db

import ambience.cms.Collections
import com.alvator.codex.CodexCollection

import monix.eval.Task

object TemplateDesignerCodex extends DesignerCodex {
    override val artifactName: String                = "CMSTemplates"
    override val collectionT:  Task[CodexCollection] = Collections.templatesT
}
